package com.gartefen.Watts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the entries of R.array.activity_000_classes by their titles and opens the
 * tapped one.
 */
public class Dashboard000 extends ActionBarListDashboardActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.dashboard_000);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The entries are class names relative to the package. Market96664 is no activity: it
        // opens the store page itself.
        String className = getPackageName() + "." + getResources().getStringArray(R.array.activity_000_classes)[position];
        if (className.equals(Market96664.class.getName()))
        {
            new Market96664().runIntent(this);
        }
        else
        {
            startActivity(new Intent().setClassName(this, className));
        }
    }
}
