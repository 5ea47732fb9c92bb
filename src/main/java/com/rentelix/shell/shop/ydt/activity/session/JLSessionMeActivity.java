/*
 * Shows the signed-in member's profile (name, avatar, balance, coins, phone binding) above a set
 * of menu rows that open other screens, with count badges on three order rows. onCreate finds the
 * views, gives every row one shared click listener and registers a broadcast receiver, which
 * onDestroy removes. Each resume calls refreshUserInfo, which draws the user record held by
 * AppsApplication and then asks for a fresh load that redraws once through its callback. When a
 * member is logged in, the resume also posts an order-totals request whose counts reach the badges
 * through updateUI. The fields article and isBoundPhone carry the last drawn record into the click
 * handler and onActivityResult.
 */
package com.rentelix.shell.shop.ydt.activity.session;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import apps.activity.base.AppsMainRootActivity;
import apps.common.AppsApplication;
import apps.common.AppsSessionCenter;
import apps.filter.AppsBottomFilterActivity;
import apps.utility.AppsCommonUtil;
import apps.utility.AppsHttpRequest;
import apps.utility.AppsImageFactory;
import apps.utility.AppsLog;
import apps.utility.AppsSynCallback;
import apps.utility.AppsUIFactory;
import apps.views.AppsCacheImageView;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;
import com.rentelix.shell.shop.ydt.activity.order.JLOrderActivity;
import com.rentelix.shell.shop.ydt.activity.order.JLOrderListViewActivity;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class JLSessionMeActivity extends AppsMainRootActivity
{
	private TextView phoneStatusTextView;

	private AppsCacheImageView logoImageView;

	private TextView memberNameTextView;

	private TextView descTextView;

	/**
	 * Badges 0, 1 and 2 sit on the rows that open order lists with payStatus "0", "1" and "2".
	 * updateUI fills them from count0 to count2, and the receiver hides one when a broadcast
	 * carries its payStatus.
	 */
	private TextView badgeTextview0;

	private TextView badgeTextview1;

	private TextView badgeTextview2;

	private AppsCacheImageView photoImageView;

	private RelativeLayout menuLayout1;

	private RelativeLayout menuLayout2;

	private RelativeLayout menuLayout3;

	private RelativeLayout menuLayout4;
	
	private RelativeLayout menuLayout5;

	private RelativeLayout menuLayout6;

	private RelativeLayout menuLayout7;

	private RelativeLayout menuLayout8;

	private RelativeLayout menuLayout9;

	private RelativeLayout menuLayout10;
	
	private RelativeLayout menuLayout11;

	private RelativeLayout menuLayout12;

	private RelativeLayout menuLayout13;

	private RelativeLayout menuLayout14;

	private RelativeLayout menuLayout15;

	private RelativeLayout menuLayout16;

	private RelativeLayout menuLayout17;
	
	private RelativeLayout menuLayout18;

	/**
	 * Set only by refreshUserInfo from whether the record has a phone number; the binding row
	 * opens its screen only while this is false.
	 */
	private boolean isBoundPhone = false;

	/**
	 * Last user record drawn by refreshUserInfo, or null until one is found. The income/sales row
	 * and the share result both read it.
	 */
	private AppsArticle article = null;

	private ScrollView containerScrollView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, true);
		super.setContentView(R.layout.activity_tab_me);
		setNavigationBarTitle("我的");
		// initView must run before initListener, because the listener is attached to the menu
		// fields that initView assigns.
		initView();
		initListener();
		// Paired with the unregister call in onDestroy, so the receiver lives exactly as long as
		// this screen.
		registerBadgeBoradcastReceiver(true);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// 取消通知的register
		registerBadgeBoradcastReceiver(false);
	}

	/**
	 * Assigns every view field the other methods use. The two image views are cast, so the layout
	 * must hold AppsCacheImageView instances under those ids.
	 */
	private void initView()
	{
		menuLayout1 = AppsUIFactory.defaultFactory().findRelativeLayoutById(this, R.id.menuLayout1);
		menuLayout2 = AppsUIFactory.defaultFactory().findRelativeLayoutById(this, R.id.menuLayout2);
		menuLayout7 = AppsUIFactory.defaultFactory().findRelativeLayoutById(this, R.id.menuLayout7);
		menuLayout8 = AppsUIFactory.defaultFactory().findRelativeLayoutById(this, R.id.menuLayout8);
		menuLayout9 = AppsUIFactory.defaultFactory().findRelativeLayoutById(this, R.id.menuLayout9);
		menuLayout10 = AppsUIFactory.defaultFactory().findRelativeLayoutById(this, R.id.menuLayout10);
		menuLayout11 = AppsUIFactory.defaultFactory().findRelativeLayoutById(this, R.id.menuLayout11);
		menuLayout12 = AppsUIFactory.defaultFactory().findRelativeLayoutById(this, R.id.menuLayout12);
		menuLayout13 = AppsUIFactory.defaultFactory().findRelativeLayoutById(this, R.id.menuLayout13);
		menuLayout14 = AppsUIFactory.defaultFactory().findRelativeLayoutById(this, R.id.menuLayout14);
		menuLayout15 = AppsUIFactory.defaultFactory().findRelativeLayoutById(this, R.id.menuLayout15);
		menuLayout16 = AppsUIFactory.defaultFactory().findRelativeLayoutById(this, R.id.menuLayout16);
		menuLayout17 = AppsUIFactory.defaultFactory().findRelativeLayoutById(this, R.id.menuLayout17);
		menuLayout18 = AppsUIFactory.defaultFactory().findRelativeLayoutById(this, R.id.menuLayout18);

		menuLayout3 = AppsUIFactory.defaultFactory().findRelativeLayoutById(this, R.id.menuLayout3);
		menuLayout4 = AppsUIFactory.defaultFactory().findRelativeLayoutById(this, R.id.menuLayout4);
		menuLayout5 = AppsUIFactory.defaultFactory().findRelativeLayoutById(this, R.id.menuLayout5);
		menuLayout6 = AppsUIFactory.defaultFactory().findRelativeLayoutById(this, R.id.menuLayout6);
		
		
		badgeTextview0 = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.badgeTextview0);
		badgeTextview1 = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.badgeTextview1);
		badgeTextview2 = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.badgeTextview2);
		
		
		photoImageView = (AppsCacheImageView) AppsUIFactory.defaultFactory().findViewById(this, R.id.memberImageView);
		logoImageView = (AppsCacheImageView) AppsUIFactory.defaultFactory().findViewById(this, R.id.logoImageView);

		phoneStatusTextView = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.phoneStatusTextView);
		memberNameTextView = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.memberNameTextView);
		descTextView = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.descTextView);

		containerScrollView = AppsUIFactory.defaultFactory().findScrollViewById(this, R.id.containerScrollView);
		
	}

	/**
	 * Runs the same steps as onResume: redraw the user data, return the scroll view to the top,
	 * then either request order totals or hide the badges.
	 */
	@Override
	public void onActivityResume()
	{
		super.onActivityResume();
		// 更新用户信息【余额 金币】然后更新界面
		refreshUserInfo(true);
		containerScrollView.scrollTo(0, 0);
		if (AppsSessionCenter.isLogin(this))
		{
			getTotailOrder();
		}
		else
		{
			// With no login there are no totals to fetch, so all three badges are hidden and a
			// previous member's counts can't stay on screen.
			badgeTextview0.setVisibility(View.GONE);
			badgeTextview1.setVisibility(View.GONE);
			badgeTextview2.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		refreshUserInfo(true);
		containerScrollView.scrollTo(0, 0);
		if (AppsSessionCenter.isLogin(this))
		{
			getTotailOrder();
		}
		else
		{
			badgeTextview0.setVisibility(View.GONE);
			badgeTextview1.setVisibility(View.GONE);
			badgeTextview2.setVisibility(View.GONE);
		}
	}

	/**
	 * With loadAgain true and a record present, the cached record is drawn at once, then
	 * initUserData reloads it and the callback redraws with loadAgain false, which skips the
	 * second request. When no record is found, a load is requested and the view shows the
	 * logged-out prompt until the callback redraws.
	 */
	public void refreshUserInfo(boolean loadAgain)
	{
		if (!AppsSessionCenter.isLogin(this))
		{
			clearUserInfo();
		}
		else
		{
			article = AppsApplication.getInstance(this).getUserInfo(AppsSessionCenter.getCurrentMemberId(this));
			if (article != null)
			{
				String memberId = article.getMemberId();
				String memberName;
				if (AppsCommonUtil.stringIsEmpty(article.getName()))
				{
					if (AppsCommonUtil.stringIsEmpty(article.getEmail()))
					{
						memberName = article.getPhone();
					}
					else
					{
						memberName = article.getEmail();
					}
				}
				else
				{
					memberName = article.getName();
				}

				String memberImg = article.getPic();
				// The pattern always gives at least one integer digit and exactly two decimals, so
				// a cashBack of "12.5" shows as "12.50" and 3 shows as "3.00". The two conversion
				// helpers receive 0.0 and 0 as their second argument, and gold is shown as a whole
				// number.
				DecimalFormat df = new DecimalFormat("######0.00");
				String cashBack = article.getCashBack();
				String gold = article.getGold();
				String shareAndroidLink = article.getShareAndroidLink();
				// The share link drawn here as the logo is the same value onActivityResult later
				// passes as the share image.
				logoImageView.startLoadImage(shareAndroidLink,0,true);
				photoImageView.startLoadImageByRoundWidth(memberImg, R.drawable.my_icon_tou, 1, true, 32,
						memberId);
				memberNameTextView.setText(memberName);
				descTextView
						.setText("余额：" + df.format(AppsCommonUtil.objToDouble(cashBack, 0.0)) + "      金币：" + AppsCommonUtil.objToInt(gold, 0));
				// An empty phone marks the account unbound, which lets the binding row open its
				// screen.
				if (AppsCommonUtil.stringIsEmpty(article.getPhone()))
				{
					phoneStatusTextView.setText("未绑定");
					isBoundPhone = false;
				}
				else
				{
					phoneStatusTextView.setText("已绑定");
					isBoundPhone = true;
				}

				// The income/sales row is made visible only once a record has been drawn.
				menuLayout8.setVisibility(View.VISIBLE);
				if (loadAgain)
				{
					AppsApplication.getInstance(this).initUserData(AppsSessionCenter.getCurrentMemberId(this), true,
							new AppsApplication.AppsSenderQueueCallback()
							{
								@Override
								public void callback(AppsArticle article)
								{
									// 重新加载显示用户数据
									refreshUserInfo(false);
								}
							});
				}
			}
			else
			{
				AppsApplication.getInstance(this).initUserData(AppsSessionCenter.getCurrentMemberId(this), true,
						new AppsApplication.AppsSenderQueueCallback()
						{
							@Override
							public void callback(AppsArticle article)
							{
								// 重新加载显示用户数据
								refreshUserInfo(false);
							}
						});
				clearUserInfo();
			}
		}
	}

	/**
	 * Does nothing before initView has assigned photoImageView. Only the avatar and the two texts
	 * are reset; article, isBoundPhone and the badges keep their values.
	 */
	public void clearUserInfo()
	{
		if (photoImageView != null)
		{
			photoImageView.setImageViewBackgroundDrawable(AppsImageFactory.getInstance().getDrawable(this,
					R.drawable.my_icon_tou));
			memberNameTextView.setText("点击登录");
			descTextView.setText("众多好酒等你来逛，快来登录吧！");
		}
	}

	private void initListener()
	{
		// One listener serves all eighteen rows and finds the tapped row by comparing the view
		// reference with each field.
		View.OnClickListener listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Disables the tapped row for 1000 ms so a quick second tap doesn't start the same
				// screen twice.
				AppsCommonUtil.disableViewForAWhile(v, 1000);
				// No row does anything unless checkLogin returns true.
				if(AppsSessionCenter.checkLogin(JLSessionMeActivity.this, false, false))
				{
					if (v == menuLayout1)
					{
						// The edit screen opens only when a user record for the current member
						// exists.
						AppsArticle userData = AppsApplication.getInstance(JLSessionMeActivity.this)
								.getUserInfo(AppsSessionCenter.getCurrentMemberId(JLSessionMeActivity.this));
						if (userData != null)
						{
							Intent intent = new Intent(JLSessionMeActivity.this, JLSessionMemberEditActivity.class);
							JLSessionMeActivity.this.startActivity(intent);
						}
					}
					// 我的订单
					else if (v == menuLayout2)
					{
						Intent intent = new Intent(JLSessionMeActivity.this, JLOrderActivity.class);
						intent.putExtra("title", "我的订单");
						JLSessionMeActivity.this.startActivity(intent);
					}
					else if (v == menuLayout3)
					{
						Intent intent = new Intent(JLSessionMeActivity.this, JLOrderListViewActivity.class);
						intent.putExtra("title", "待付款");
						// The payStatus codes "0", "1" and "2" match those the badge receiver
						// reacts to. The completed list passes "3,4", two codes joined by a comma.
						intent.putExtra("payStatus", "0");
						JLSessionMeActivity.this.startActivity(intent);
					}
					else if (v == menuLayout4)
					{
						Intent intent = new Intent(JLSessionMeActivity.this, JLOrderListViewActivity.class);
						intent.putExtra("title", "待发货");
						intent.putExtra("payStatus", "1");
						JLSessionMeActivity.this.startActivity(intent);
					}
					else if (v == menuLayout5)
					{
						Intent intent = new Intent(JLSessionMeActivity.this, JLOrderListViewActivity.class);
						intent.putExtra("title", "待收货");
						intent.putExtra("payStatus", "2");
						JLSessionMeActivity.this.startActivity(intent);
					}
					else if (v == menuLayout6)
					{
						Intent intent = new Intent(JLSessionMeActivity.this, JLOrderListViewActivity.class);
						intent.putExtra("title", "已完成");
						intent.putExtra("payStatus", "3,4");
						JLSessionMeActivity.this.startActivity(intent);
					}
					
					else if (v == menuLayout7)
					{
						Intent intent = new Intent(JLSessionMeActivity.this, JLSessionMemberActivity.class);
						JLSessionMeActivity.this.startActivity(intent);
					}
					else if (v == menuLayout8)
					{
						// A userType below 5 opens the income screen, exactly 5 opens the sales
						// screen with the member id, and anything above 5 opens nothing. For
						// example "5" goes to sales.
						if(AppsCommonUtil.objToInt(article.getUserType())<5)
						{
							Intent intent = new Intent(JLSessionMeActivity.this, JLSessionIncomeActivity.class);
							JLSessionMeActivity.this.startActivity(intent);
						}else
						{
							if(AppsCommonUtil.objToInt(article.getUserType())==5)
							{
								Intent intent = new Intent(JLSessionMeActivity.this, JLSessionSalesActivity.class);
								intent.putExtra("userId", AppsSessionCenter.getCurrentMemberId(JLSessionMeActivity.this));
								JLSessionMeActivity.this.startActivity(intent);
							}
						}
					}
					else if (v == menuLayout9)
					{
						Intent intent = new Intent(JLSessionMeActivity.this, JLSessionAddressActivity.class);
						JLSessionMeActivity.this.startActivity(intent);
					}
					
					else if (v == menuLayout10)
					{
						Intent intent = new Intent(JLSessionMeActivity.this, JLSessionExchangeActivity.class);
						JLSessionMeActivity.this.startActivity(intent);
					}
					
					else if (v == menuLayout11)
					{
						Intent intent = new Intent(JLSessionMeActivity.this, JLSessionCollectActivity.class);
						JLSessionMeActivity.this.startActivity(intent);
					}
					else if (v == menuLayout12)
					{
						
					}
					else if (v == menuLayout13)
					{
						Intent intent = new Intent(JLSessionMeActivity.this, JLSessionCommentActivity.class);
						JLSessionMeActivity.this.startActivity(intent);
					}
					else if (v == menuLayout14)
					{
						Intent intent = new Intent(JLSessionMeActivity.this, JLSessionBrowseActivity.class);
						JLSessionMeActivity.this.startActivity(intent);
					}
					else if (v == menuLayout15)
					{
						// Once bound, tapping does nothing. Request code 1000 makes
						// onActivityResult redraw the user data after a successful bind.
						if (!isBoundPhone)
						{
							Intent intent = new Intent(JLSessionMeActivity.this, JLSessionBoundPhoneActivity.class);
							JLSessionMeActivity.this.startActivityForResult(intent, 1000);
						}
					}
					else if (v == menuLayout16)
					{
						Intent intent = new Intent(JLSessionMeActivity.this, JLSessionRechargeActivity.class);
						JLSessionMeActivity.this.startActivity(intent);
					}
					
					else if (v == menuLayout17)
					{
						Intent intent = new Intent(JLSessionMeActivity.this, JLSessionSettingActivity.class);
						JLSessionMeActivity.this.startActivity(intent);
					}
					
					else if (v == menuLayout18)
					{
						// Opens the bottom sheet with filter 24 and radio false. Request code 24
						// routes its "index" result to the share branch in onActivityResult.
						Intent intent = new Intent(JLSessionMeActivity.this, AppsBottomFilterActivity.class);
						intent.putExtra("filter", 24);
						intent.putExtra("radio", false);
						JLSessionMeActivity.this.startActivityForResult(intent, 24);
						overridePendingTransition(R.anim.dialog_enter, 0);
					}
				}
				
			}
		};

		menuLayout1.setOnClickListener(listener);
		menuLayout2.setOnClickListener(listener);
		menuLayout3.setOnClickListener(listener);
		menuLayout4.setOnClickListener(listener);
		menuLayout5.setOnClickListener(listener);
		menuLayout6.setOnClickListener(listener);
		menuLayout7.setOnClickListener(listener);
		menuLayout8.setOnClickListener(listener);
		menuLayout9.setOnClickListener(listener);
		menuLayout10.setOnClickListener(listener);
		menuLayout11.setOnClickListener(listener);
		menuLayout12.setOnClickListener(listener);
		menuLayout13.setOnClickListener(listener);
		menuLayout14.setOnClickListener(listener);
		menuLayout15.setOnClickListener(listener);
		menuLayout16.setOnClickListener(listener);
		menuLayout17.setOnClickListener(listener);
		menuLayout18.setOnClickListener(listener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored.
		if (resultCode == RESULT_OK)
		{
			// A successful phone binding redraws the profile and requests a fresh record.
			if (requestCode == 1000)
			{
				refreshUserInfo(true);
			}
			else if(requestCode == 24)
			{
				// The index picks the share target: 0 QQ, 1 Qzone, 2 WX, 3 WXQ; any other value
				// shares nothing. The two WX calls take the image as their last argument, whereas
				// the QQ calls take it first.
				Integer index=(Integer) data.getExtras().get("index");
				String image=article.getShareAndroidLink();
				AppsLog.e("-=-=-=-getShareAndroidLink-==-=", "|"+image);
				if(index==0)
				{
					shareToQQ(image, "", "一点通，品味人生", "", article.getAndroidUrl());
				}else
				{
					if(index==1)
					{
						shareToQzone(image, "", "一点通，品味人生", "", article.getAndroidUrl());
					}else
					{
						if(index==2)
						{
							shareToWX("", "一点通，品味人生", "", article.getAndroidUrl(),image);
						}else
						{
							if(index==3)
							{
								shareToWXQ("", "一点通，品味人生", "", article.getAndroidUrl(),image);
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Skipped while httpRequest is already loading, so repeated resumes don't stack requests. The
	 * JSON is parsed in the background callback, and the result is applied in the foreground
	 * callback.
	 */
	private void getTotailOrder()
	{
		if (!httpRequest.isLoading())
		{
			Map<String, String> map = new HashMap<String, String>();
			map.put("userId", AppsSessionCenter.getCurrentMemberId(JLSessionMeActivity.this));
			httpRequest.post(new AppsHttpRequest.AppsHttpRequestListener()
			{
				@Override
				public void httpRequestDidFinish(AppsHttpRequest request, final String action, final String json, final String key)
				{
					AppsSynCallback.call(new AppsSynCallback.BackgroundCallback()
					{
						@Override
						public Object callback()
						{
							AppsArticle article = AppsArticle.toAppsArticle(json);
							return article;
						}
					}, new AppsSynCallback.ForegroundCallback()
					{

						@Override
						public void callback(Object result)
						{
							if (result != null)
							{
								try
								{
									AppsArticle article = (AppsArticle) result;

									// Only a status of 1 updates the badges, using the nested
									// object article. Other statuses, and the empty failure
									// handler, leave the badges as they were.
									if (AppsCommonUtil.objToInt(article.getStatus()) == 1)
									{
										AppsArticle objArticle = article.getObjArticle();
										updateUI(objArticle);

									}

								}
								catch (Exception ex)
								{
									// A bad cast or a failure inside updateUI is printed and the
									// badges are left unchanged.
									ex.printStackTrace();
								}
							}
						}
					});
				}

				@Override
				public void httpRequestDidFail(AppsHttpRequest request, final String action, final String key)
				{
				}
			}, "order/mtotalOrder.action", map, "order/mtotalOrder.action");
		}
	}

	/**
	 * A count that converts to more than 0 shows its badge with the count string as text;
	 * otherwise the badge is hidden. For example count1 "3" shows "3" on badge 1, and "0" hides
	 * it.
	 */
	public void updateUI(AppsArticle article)
	{
		String count0 = article.getCount0();
		String count1 = article.getCount1();
		String count2 = article.getCount2();

		if (AppsCommonUtil.objToInt(count0) > 0)
		{
			badgeTextview0.setVisibility(View.VISIBLE);
			badgeTextview0.setText(count0);
		}
		else
		{
			badgeTextview0.setVisibility(View.GONE);
		}

		if (AppsCommonUtil.objToInt(count1) > 0)
		{
			badgeTextview1.setVisibility(View.VISIBLE);
			badgeTextview1.setText(count1);
		}
		else
		{
			badgeTextview1.setVisibility(View.GONE);
		}

		if (AppsCommonUtil.objToInt(count2) > 0)
		{
			badgeTextview2.setVisibility(View.VISIBLE);
			badgeTextview2.setText(count2);
		}
		else
		{
			badgeTextview2.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides the badge whose payStatus arrives with the broadcast. "3,4" and any other value change
	 * nothing, and badges return on the next order-totals response.
	 */
	private BroadcastReceiver badgeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("RECEIVE_ORDER_LOAD_SUCCESS_NOTIFICATION"))
			{
				String payStatus = (String) intent.getExtras().get("payStatus");
				if ("0".equals(payStatus))
				{
					badgeTextview0.setVisibility(View.GONE);
				}
				else if ("1".equals(payStatus))
				{
					badgeTextview1.setVisibility(View.GONE);
				}
				else if ("2".equals(payStatus))
				{
					badgeTextview2.setVisibility(View.GONE);
				}
			}
		}
	};

	/**
	 * Registers the receiver for the one action, or unregisters it. Any exception, such as
	 * unregistering a receiver that isn't registered, is printed instead of thrown.
	 */
	public void registerBadgeBoradcastReceiver(boolean register)
	{
		try
		{
			if (register)
			{
				IntentFilter myIntentFilter = new IntentFilter();
				myIntentFilter.addAction("RECEIVE_ORDER_LOAD_SUCCESS_NOTIFICATION");
				registerReceiver(badgeReceiver, myIntentFilter);
			}
			else
			{
				unregisterReceiver(badgeReceiver);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

}
