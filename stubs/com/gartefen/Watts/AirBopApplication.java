// Stand-in for the push-messaging service's Application base class: the push service is not
// rebuilt, so this is a plain Application.
package com.gartefen.Watts;

import android.app.Application;

public class AirBopApplication extends Application
{
}
