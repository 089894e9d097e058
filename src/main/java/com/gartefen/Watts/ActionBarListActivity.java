package com.gartefen.Watts;

import android.widget.AdapterView;

/**
 * Base class for activities that handle item clicks in a list.
 */
public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener
{
}
