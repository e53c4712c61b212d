/*
 * Lays the voice search results from the intent into one plain list: a heading row, then, for each
 * non-empty group, a section row followed by its entries. Tapping an app or article row opens it
 * in WebAppActivity; tapping any other row does nothing.
 */
package com.minonix.iportal.pronunciation;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.WebAppActivity;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.search.SearchSimpleUser;

import java.util.ArrayList;
import java.util.List;

/** The voice search results: one list with a row per contact, article and app under section rows. */
public class BaiduVoiceSearchResultActivity extends SudyActivity {
    /**
     * labels and items stay index-aligned: the list shows labels, a click reads items at the same
     * position, and heading rows hold null.
     */
    private final List<String> labels = new ArrayList<>();
    private final List<Object> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        add("“" + intent.getStringExtra("key") + "”的搜索结果", null);
        section("联系人", intent.getSerializableExtra("contact_data"));
        section("文章", intent.getSerializableExtra("article_data"));
        section("应用", intent.getSerializableExtra("app_data"));
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener((parent, view, position, id) -> open(items.get(position)));
        setContentView(list);
    }

    private void add(String label, Object item) {
        labels.add(label);
        items.add(item);
    }

    private void section(String title, Object data) {
        List<?> list = (List<?>) data;
        // A missing or empty group adds no rows; for example, 1 contact and 2 apps give 6 rows:
        // the heading, the contacts section, the contact, the apps section and two apps.
        if (list == null || list.isEmpty()) {
            return;
        }
        add(title, null);
        for (Object o : list) {
            if (o instanceof SearchSimpleUser u) {
                add(u.userName + "  " + u.deptName, o);
            } else if (o instanceof Article a) {
                add(a.getTitle(), o);
            } else {
                add(((CacheApp) o).name, o);
            }
        }
    }

    private void open(Object item) {
        Intent intent = new Intent(this, WebAppActivity.class);
        if (item instanceof CacheApp) {
            // The whole app object travels as the "app" extra, while an article sends only its URL
            // and title.
            startActivity(intent.putExtra("app", (CacheApp) item));
        } else if (item instanceof Article a) {
            startActivity(intent.putExtra(WebAppActivity.AppUrl, a.getArticleUrl()).putExtra(WebAppActivity.AppName, a.getTitle()));
        }
    }
}
