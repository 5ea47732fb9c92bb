/*
 * Keeps one app-wide list of AppsArticle entries that any component reaching the Application can
 * replace or read.
 */
package com.rentelix.shell.shop.ydt;

import android.app.Application;

import apps.vo.AppsArticle;

import java.util.ArrayList;
import java.util.List;

public class AppsApplication extends Application {
    private List<AppsArticle> categoryList = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public void setCategoryList(List<AppsArticle> categoryList) {
        // Clears before copying, so a null argument leaves the list empty and then throws.
        this.categoryList.clear();
        this.categoryList.addAll(categoryList);
    }

    public List<AppsArticle> getCategoryList() {
        return categoryList;
    }
}
