/*
 * Builds the home list from the activity_000_classes array, with one row per entry whose title
 * comes from AppUtils.getActivityTitle at the same index, so the classes and titles arrays must
 * stay in the same order. A tap passes the entry's class name, relative to the app package, to
 * open. open first asks PackageManager whether that name is a declared activity. Any other class
 * is loaded by reflection, built with its no-argument constructor and given this activity.
 */
package com.mivorio.dev137436.app381591;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/** The home screen: lists the top-level screens by title and opens the tapped one. */
public class Activity000 extends MivorioActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
        // Declared final so the click listener can read it; the listener indexes it by the row
        // position, which works because the adapter's rows were built from it in the same order.
        final String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < classes.length; i++)
            titles.add(AppUtils.getActivityTitle(this, i));
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(classes[position]);
            }
        });
    }

    /** Starts the named screen, or runs an entry that is no screen through its runIntent(Context). */
    void open(String relativeClassName) {
        ComponentName component = new ComponentName(this, getPackageName() + "." + relativeClassName);
        try {
            // This call is only a lookup. It throws NameNotFoundException for a class that the
            // manifest does not declare as an activity, which sends the name down the reflection
            // path.
            getPackageManager().getActivityInfo(component, 0);
            startActivity(new Intent().setComponent(component));
        } catch (PackageManager.NameNotFoundException notAnActivity) {
            try {
                Class<?> entry = Class.forName(component.getClassName());
                entry.getMethod("runIntent", Context.class).invoke(entry.newInstance(), this);
            } catch (ReflectiveOperationException e) {
                // A missing class, a missing public runIntent(Context), no usable no-argument
                // constructor or an exception thrown inside runIntent all end up here as an
                // unchecked exception that names the entry.
                throw new IllegalStateException("Cannot open " + relativeClassName, e);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "home";
    }
}
