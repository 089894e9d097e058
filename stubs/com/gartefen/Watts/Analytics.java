// Stand-in for the analytics service: the service is not rebuilt, so its singleton records nothing.
package com.gartefen.Watts;

public class Analytics
{
    public static class Holder
    {
        public static final Analytics INSTANCE = new Analytics();
    }
}
