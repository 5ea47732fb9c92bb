/*
 * Runs the app's start screen: a logo pop animation chains into fades of two images through
 * introHandler, and then a background thread counts progress from 0 past 100 in steps of 3 every
 * 50 ms before setting the volatile flag direct. A second thread started in onCreate spins on
 * direct, then posts to guideHandler when the saved version differs from the current one, or to
 * homeHandler otherwise. guideHandler saves the version and swaps the logo area for a three-page
 * gallery with page dots; reaching the last page schedules guideEndHandler after 5 seconds, and
 * tapping that page goes home at once. The handlers are created with the activity on the UI
 * thread, so their view work runs there, and each one that opens home ignores messages once the
 * activity is finishing.
 */
package com.rentelix.shell.shop.ydt;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import apps.activity.base.AppsPredoActivity;
import apps.utility.AppsAnimationUtil;
import apps.utility.AppsCommonUtil;
import apps.utility.AppsLocalConfig;
import apps.utility.AppsUIFactory;
import apps.views.AppsGallery;
import apps.views.AppsPageControl;

import com.rentelix.shell.shop.ydt.activity.JLHomeTabContainerActivity;

import java.util.ArrayList;
import java.util.List;

public class AppsSplashActivity extends AppsPredoActivity implements AppsGallery.AppsGalleryListener, AppsSplashAdapter.IDSplashAdapterListener {
    /**
     * Set true by a progress thread when its count ends, or by onDestroy; volatile so the spinning
     * watcher thread sees the write.
     */
    private volatile boolean direct = false;
    /**
     * True when the current version differs from the saved one; the watcher thread reads it to
     * choose guide or home.
     */
    private boolean firstInstalled = false;
    private Bitmap splashBitmap = null;

    private LinearLayout containerLayout;
    private ImageView appLogoImageView;
    private ImageView appLogo2ImageView;
    private ImageView advImageView1;
    private ImageView advImageView2;
    private ImageView advImageView3;
    private ImageView advImageView4;
    private ImageView advImageView5;
    private ImageView advImageView6;
    private AppsGallery gallery;
    private RelativeLayout layout0;
    private AppsPageControl pageControl;
    private AppsSplashAdapter adapter;
    /**
     * Backing list handed to the gallery adapter; filled only in guideHandler.
     */
    private List<String> dataSource = new ArrayList<>();

    /**
     * Shared counter advanced by the progress thread: 0, 3, 6 … 99, 102, so the loop runs 34
     * times, about 1.7 s of sleeps, before direct is set.
     */
    private int progress = 0;

    private boolean fromHome = false;

    /**
     * Opens the home tab container. finish() takes the splash out of the back stack. Nothing opens
     * once the splash is finishing (left with back, or gone on already).
     */
    final Handler homeHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (isFinishing()) {
                return;
            }
            Intent intent = new Intent(AppsSplashActivity.this, JLHomeTabContainerActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
            finish();
        }
    };

    /**
     * Switches to the first-run guide; runs on the UI thread from the watcher's message and drops
     * it once the activity is finishing.
     */
    final Handler guideHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (isFinishing()) {
                return;
            }
            // Saving the current version here makes the version check in onCreate match on the
            // next start, so later starts go straight home until the version string changes.
            AppsLocalConfig.saveConfig(AppsSplashActivity.this, "ydt.data", "firstInstalled", true, 2, true);
            String currentVersion = AppsCommonUtil.getString(AppsSplashActivity.this, R.string.app_version);
            AppsLocalConfig.saveConfig(AppsSplashActivity.this, "ydt.data", "version", currentVersion, 5, true);

            // Three entries, one per guide page; getView reads only the position, never these
            // strings.
            dataSource.clear();
            dataSource.add("");
            dataSource.add("");
            dataSource.add("");

            // Uses the constructor taking a resource and a text view id, both zero here; the
            // listener then receives skip, register and click callbacks.
            adapter = new AppsSplashAdapter(AppsSplashActivity.this, 0, 0, dataSource);
            adapter.setListener(AppsSplashActivity.this);
            // Gallery, dots and container are shown and the logo area hidden, replacing the
            // starting state set in onCreate.
            pageControl.setVisibility(View.VISIBLE);
            gallery.setVisibility(View.VISIBLE);
            containerLayout.setVisibility(View.VISIBLE);
            layout0.setVisibility(View.GONE);

            gallery.setAdapter(adapter);
            gallery.setListener(AppsSplashActivity.this);
            gallery.setUnselectedAlpha(1.0f);
        }
    };

    /**
     * Does the same thing as homeHandler. It is kept separate so removeMessages(0) cancels only the
     * pending auto-advance from the last guide page.
     */
    final Handler guideEndHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (isFinishing()) {
                return;
            }
            Intent intent = new Intent(AppsSplashActivity.this, JLHomeTabContainerActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
            finish();
        }
    };

    /**
     * Steps the intro through message codes: 1 fades in the first image and its end sends 2, 2
     * fades in the second image and its end sends 3, and 3 starts the counting thread whose end
     * releases the watcher thread.
     */
    final Handler introHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                advImageView1.setVisibility(View.VISIBLE);

                // The callback's end is what advances the chain, so each image starts only after
                // the previous animation has finished.
                AppsAnimationUtil.startAlphaAnimation(AppsSplashActivity.this, advImageView1,
                        0, new AppsAnimationUtil.AnimationCallback() {
                            @Override
                            public void animationDidStart() {

                            }

                            @Override
                            public void animationDidEnd() {
                                introHandler.sendEmptyMessage(2);
                            }
                        });
            } else if (msg.what == 2) {
                advImageView2.setVisibility(View.VISIBLE);
                AppsAnimationUtil.startAlphaAnimation(AppsSplashActivity.this, advImageView2,
                        0, new AppsAnimationUtil.AnimationCallback() {
                            @Override
                            public void animationDidStart() {

                            }

                            @Override
                            public void animationDidEnd() {
                                introHandler.sendEmptyMessage(3);
                            }
                        });
            } else if (msg.what == 3) {
                // Runs off the UI thread so its 50 ms sleeps do not block drawing; an interrupt is
                // only logged and the count goes on.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (progress <= 100) {
                            progress += 3;
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // This write ends the watcher thread's spin started in onCreate.
                        direct = true;
                    }
                });
                t.start();
            } else if (msg.what == 4) {
                advImageView4.setVisibility(View.VISIBLE);
                AppsAnimationUtil.startAlphaAnimation(AppsSplashActivity.this, advImageView4,
                        0, new AppsAnimationUtil.AnimationCallback() {
                            @Override
                            public void animationDidStart() {

                            }

                            @Override
                            public void animationDidEnd() {
                                introHandler.sendEmptyMessage(5);
                            }
                        });
            } else if (msg.what == 5) {
                advImageView5.setVisibility(View.VISIBLE);
                AppsAnimationUtil.startAlphaAnimation(AppsSplashActivity.this, advImageView5,
                        0, new AppsAnimationUtil.AnimationCallback() {
                            @Override
                            public void animationDidStart() {

                            }

                            @Override
                            public void animationDidEnd() {
                                introHandler.sendEmptyMessage(6);
                            }
                        });
            } else if (msg.what == 6) {
                advImageView6.setVisibility(View.VISIBLE);
                AppsAnimationUtil.startAlphaAnimation(AppsSplashActivity.this, advImageView6,
                        0, new AppsAnimationUtil.AnimationCallback() {
                            @Override
                            public void animationDidStart() {

                            }

                            @Override
                            public void animationDidEnd() {
                                Thread t = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        while (progress <= 100) {
                                            progress += 3;
                                            try {
                                                Thread.sleep(50);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        direct = true;
                                    }
                                });
                                t.start();
                            }
                        });
            }
        }
    };

    /**
     * Sizes the logo and image views, wires the gallery listeners, starts the logo animation that
     * begins the intro chain and starts the watcher thread; moving on to home or the guide happens
     * only later through the handlers.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        String currentVersion = AppsCommonUtil.getString(this, R.string.app_version);
        // Reads the version stored by guideHandler; any difference from the current version, as
        // after an update, sets firstInstalled so the guide shows.
        String appVersion = (String) AppsLocalConfig.readConfig(AppsSplashActivity.this, "ydt.data", "version", "", 5);

        if (!AppsCommonUtil.isEqual(currentVersion, appVersion)) {
            firstInstalled = true;
        }

        appLogoImageView = (ImageView) findViewById(R.id.appLogoImageView);
        appLogo2ImageView = (ImageView) findViewById(R.id.appLogo2ImageView);

        // fitSize returns an array used as [width, height] for the two logo views.
        int[] appLogo1Size = AppsCommonUtil.fitSize(this, 160, 160);
        int[] appLogo2Size = AppsCommonUtil.fitSize(this, 120, 75);

        // The casts need both logos to sit directly in a LinearLayout; any other parent type would
        // throw ClassCastException here.
        LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) appLogoImageView.getLayoutParams();
        LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) appLogo2ImageView.getLayoutParams();

        params1.width = appLogo1Size[0];
        params1.height = appLogo1Size[1];
        params2.width = appLogo2Size[0];
        params2.height = appLogo2Size[1];

        appLogoImageView.setLayoutParams(params1);
        appLogo2ImageView.setLayoutParams(params2);

        advImageView1 = (ImageView) findViewById(R.id.advImageView1);
        advImageView2 = (ImageView) findViewById(R.id.advImageView2);
        advImageView3 = (ImageView) findViewById(R.id.advImageView3);
        advImageView4 = (ImageView) findViewById(R.id.advImageView4);
        advImageView5 = (ImageView) findViewById(R.id.advImageView5);
        advImageView6 = (ImageView) findViewById(R.id.advImageView6);

        int[] advImage1Size = AppsCommonUtil.fitSize(this, 100, 98);
        int[] advImage2Size = AppsCommonUtil.fitSize(this, 137, 98);

        // Only the first two images are resized, and the same LinearLayout parent rule holds for
        // them.
        LinearLayout.LayoutParams advParams1 = (LinearLayout.LayoutParams) advImageView1.getLayoutParams();
        advParams1.width = advImage1Size[0];
        advParams1.height = advImage1Size[1];
        LinearLayout.LayoutParams advParams2 = (LinearLayout.LayoutParams) advImageView2.getLayoutParams();
        advParams2.width = advImage2Size[0];
        advParams2.height = advImage2Size[1];

        advImageView1.setLayoutParams(advParams1);
        advImageView2.setLayoutParams(advParams2);

        gallery = (AppsGallery) findViewById(R.id.gallery);

        layout0 = AppsUIFactory.defaultFactory().findRelativeLayoutById(this, R.id.layout0);

        containerLayout = AppsUIFactory.defaultFactory().findLinearLayoutById(this, R.id.containerLayout, null);

        // Tapping the last page (position 2 of 3) goes home at once; any pending 5 s auto-advance
        // is removed first so only one move is queued.
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (position == 2) {
                    guideEndHandler.removeMessages(0);
                    guideEndHandler.sendEmptyMessageDelayed(0, 0);
                }
            }
        });

        // Starting state: only the logo area (layout0) is visible. The gallery and page dots stay
        // hidden until guideHandler runs.
        gallery.setVisibility(View.GONE);
        containerLayout.setVisibility(View.VISIBLE);
        layout0.setVisibility(View.VISIBLE);

        pageControl = (AppsPageControl) AppsUIFactory.defaultFactory().findViewById(this, R.id.pageControl);

        pageControl.setPageControlDots(new int[]{R.drawable.yd_dian2, R.drawable.yd_dian1});
        // The page count must equal dataSource.size() set in guideHandler.
        pageControl.setPageSize(3);

        pageControl.setVisibility(View.GONE);

        // Selection keeps the dots in step with the gallery. Landing on the last page schedules
        // home after 5000 ms, and moving back to an earlier page cancels it, so swiping back and
        // forth does not send the user home mid-guide.
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                pageControl.setCurrentPage(position);

                if (position == 2) {
                    guideEndHandler.removeMessages(0);
                    guideEndHandler.sendEmptyMessageDelayed(0, 5000);
                } else {
                    guideEndHandler.removeMessages(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // First link of the intro chain: when the logo animation ends, introHandler gets message 1.
        AppsAnimationUtil.startQuickScalePopAnimation(AppsSplashActivity.this, appLogoImageView, R.anim.scale_0_to_12,
                0, new AppsAnimationUtil.AnimationCallback() {
                    @Override
                    public void animationDidStart() {

                    }

                    @Override
                    public void animationDidEnd() {
                        introHandler.sendEmptyMessage(1);
                    }
                });

        // Watcher thread: waits off the UI thread until direct is set, then picks the route and
        // posts a message so the handlers do the view work on the UI thread.
        new Thread()
        {
            @Override
            public void run() {
                // Waits until the progress thread has finished
                while (!direct){}

                if (fromHome) {
                    firstInstalled = true;
                }

                // The extra 100 ms pause is taken only on the guide route; the home route posts at
                // once.
                if (firstInstalled) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // A fresh Message with what left at 0; neither receiving handler reads what.
                Message msg = new Message();

                if (firstInstalled) {
                    guideHandler.sendMessage(msg);
                } else {
                    // Goes home; obj is not read by homeHandler.
                    msg.obj = "";
                    homeHandler.sendMessage(msg);
                }
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the watcher thread's wait if the intro never finished; the handlers drop what it
        // sends, as the splash is finishing.
        direct = true;

        // Only requests a collection, which the VM may ignore, and does so from a short thread
        // instead of the UI thread.
        new Thread() {
            @Override
            public void run(){
                System.gc();
            }
        }.start();
    }

    @Override
    public void appsGalleryWillDisappear(AppsGallery gallery) {

    }

    @Override
    public void splashAdapterDidRegister(AppsSplashAdapter adapter) {

    }

    @Override
    public void splashAdapterDidSkip(AppsSplashAdapter adapter) {
        // The last page's pending move home is dropped, so home is not started again 5 s later.
        guideEndHandler.removeMessages(0);
        // Goes through homeHandler like the normal route, so its isFinishing check still drops a
        // second move home.
        Message msg = new Message();
        msg.obj = "";
        homeHandler.sendMessage(msg);
    }

    @Override
    public void splashAdapterDidClick(AppsSplashAdapter adapter) {

    }
}
