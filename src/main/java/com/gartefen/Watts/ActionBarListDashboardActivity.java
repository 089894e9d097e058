package com.gartefen.Watts;

import android.widget.AdapterView;

/**
 * Base class for dashboard activities that handle item clicks in a list.
 */
public abstract class ActionBarListDashboardActivity extends DashboardActivity
                                                     implements AdapterView.OnItemClickListener
{
}
