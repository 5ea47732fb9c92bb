/*
 * Lets the user pick a province and then, where one exists, a city from it, returning the pick as
 * "valueStr". At level 1 the rows come from the city array, optionally led by "全部". Tapping a
 * province whose name maps through cityMap to a non-empty array resource opens a level-2 instance
 * of this activity, with that name passed as "code". Level 2 resolves the same mapping from "code"
 * and lists that array. A leaf tap writes "valueStr" into the launching intent and finishes, and
 * the level-1 screen relays its child's result the same way, so both screens close together.
 */
package apps.filter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import apps.activity.base.AppsRootActivity;
import apps.utility.AppsCommonUtil;
import apps.views.AppsListView;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsCityListActivity extends AppsRootActivity {

	private AppsCityListViewAdapter adapter;
	private AppsListView dataListView = null;
	private List<AppsArticle> dataSource = new ArrayList<AppsArticle>();
	/**
	 * Holds the province display name received from level 1; level 2 uses it as the cityMap key.
	 */
	private String code = "";
	/**
	 * Level 1 lists provinces and level 2 lists cities; other values set no title and add no rows.
	 */
	private int level = 1;
	/**
	 * Keys must equal the names in the city array, and values must equal string-array resource
	 * names that are looked up by name at runtime. A name with no matching key or resource yields
	 * no city list.
	 */
	private static Map<String, String> cityMap = new HashMap<String, String>();
	/**
	 * Adds a leading "全部" row at level 1 that returns directly instead of drilling down.
	 */
	private boolean willShowAll = false;
	
	static {
    	cityMap.put("北京", "beijing");
    	cityMap.put("天津", "tianjing");
    	cityMap.put("上海", "shanghai");
    	cityMap.put("重庆", "chongqing");
    	cityMap.put("河北", "heibei");
    	cityMap.put("山西", "shangxi");
    	cityMap.put("内蒙古", "neimenggu");
    	cityMap.put("辽宁", "liaoning");
    	cityMap.put("吉林", "jilin");
    	cityMap.put("黑龙江", "heilongjiang");
    	cityMap.put("江苏", "jiangsu");
    	cityMap.put("安徽", "anhui");
    	cityMap.put("浙江", "zhejiang");
    	cityMap.put("福建", "fujian");
    	cityMap.put("江西", "jiangxi");
    	cityMap.put("山东", "shandong");
    	cityMap.put("河南", "henan");
    	cityMap.put("湖北", "hubei");
    	cityMap.put("湖南", "hunan");
    	cityMap.put("广东", "guangxong");
    	cityMap.put("广西", "guangxi");
    	cityMap.put("海南", "hainan");
    	cityMap.put("四川", "sichuang");
    	cityMap.put("贵州", "guizhou");
    	cityMap.put("云南", "yunnan");
    	cityMap.put("陕西", "shanxi");
    	cityMap.put("甘肃", "gansu");
    	cityMap.put("青海", "qinghai");
    	cityMap.put("宁夏", "ningxia");
    	cityMap.put("新疆", "xingjiang");
    	cityMap.put("香港", "xianggang");
    	cityMap.put("澳门", "aomen");
    	cityMap.put("台湾", "taiwan");
    	cityMap.put("其他", "qita");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.activity_base_city_list);
		if (this.getIntent().getExtras() != null) {
			if (this.getIntent().getExtras().get("level") != null) {
				level = (Integer) this.getIntent().getExtras().get("level");
			}
			if (this.getIntent().getExtras().get("code") != null) {
				code = (String) this.getIntent().getExtras().get("code");
			}
			if (this.getIntent().getExtras().get("willShowAll") != null) {
				willShowAll = (Boolean) this.getIntent().getExtras().get("willShowAll");
			}
		}

		if (level == 1) {
			super.setNavigationBarTitle("选择省份或直辖市");
		} else if (level == 2) {
			super.setNavigationBarTitle("选择城市");
		}

		super.initBackListener(false);

		initView();
		initListeners();

		if (level == 1) {
			if (willShowAll) {
				AppsArticle article = new AppsArticle();
				article.setName("全部");
				dataSource.add(article);
			}
			String strs[] = this.getResources().getStringArray(R.array.city);
			for (int i = 0; i < strs.length; i++) {
				AppsArticle article = new AppsArticle();
				article.setName(strs[i]);
				dataSource.add(article);
			}
		} else if (level == 2) {
			// level=2通过intent取省份的code，看是否返回城市
			String city = cityMap.get(code);
			int resID = AppsCommonUtil.getResourceIDByName(getApplicationContext(), "array", city);
			String[] strs = new String[] {};
			// Both -1 and 0 are taken as no array found, which leaves the list empty.
			if (resID != -1 && resID != 0) {
				strs = this.getResources().getStringArray(resID);
			}
			for (int i = 0; i < strs.length; i++) {
				AppsArticle article = new AppsArticle();
				article.setName(strs[i]);
				dataSource.add(article);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * 初始化基本列表
	 */
	private void initView() {
		adapter = new AppsCityListViewAdapter(this, 0, 0, dataSource);
		dataListView = (AppsListView) findViewById(R.id.listView);
		dataListView.setAdapter(adapter);
	}

	/**
	 * 行事件
	 */
	private void initListeners() {
		dataListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Position indexes dataSource directly; with willShowAll, position 0 is the "全部"
				// row.
				AppsArticle article = dataSource.get(position);
				String city = article.getName();

				// For example, tapping 北京 resolves "beijing"; if that array has entries a level-2
				// screen opens, otherwise 北京 itself is returned.
				if (level == 1) {
					String[] strs = new String[] {};
					if (!AppsCommonUtil.isEqual(city, "全部")) {
						String cityKey = cityMap.get(city);
						int resID = AppsCommonUtil.getResourceIDByName(getApplicationContext(), "array", cityKey);
						if (resID != -1) {
							strs = AppsCityListActivity.this.getResources().getStringArray(resID);
						}
					}
					// Drills down only for a province with a non-empty city array that is not the
					// leading "全部" row.
					if (strs.length != 0 && !(willShowAll && position == 0)) {
						Intent intent = new Intent(getApplicationContext(), AppsCityListActivity.class);
						intent.putExtra("code", article.getName());
						intent.putExtra("level", 2);
						// onActivityResult matches on request code 2 to relay the child's choice.
						startActivityForResult(intent, 2);
					} else {
						// Returning through the launching intent keeps the caller's original
						// extras beside valueStr.
						Intent intent = AppsCityListActivity.this.getIntent();
						intent.putExtra("valueStr", article.getName());
						AppsCityListActivity.this.setResult(RESULT_OK, intent);
						AppsCityListActivity.this.finish();
					}
				} else if (level == 2) {
					Intent intent = AppsCityListActivity.this.getIntent();
					intent.putExtra("valueStr", article.getName());
					AppsCityListActivity.this.setResult(RESULT_OK, intent);
					AppsCityListActivity.this.finish();
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A canceled child leaves this province list open for another pick. An OK result has its
		// value and valueStr copied into this screen's own result, so the caller of level 1
		// receives the city in one step.
		if (resultCode == RESULT_OK) {
			if (requestCode == 2) {
				String value = data.getExtras().getString("value");
				String valueStr = data.getExtras().getString("valueStr");
				Intent intent = AppsCityListActivity.this.getIntent();
				intent.putExtra("value", value);
				intent.putExtra("valueStr", valueStr);
				AppsCityListActivity.this.setResult(RESULT_OK, intent);
				AppsCityListActivity.this.finish();
			}
		}
	}
}
