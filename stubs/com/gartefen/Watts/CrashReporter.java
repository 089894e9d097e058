// Stand-in for the crash-reporting service: the service is not rebuilt, so its singleton reports
// nothing.
package com.gartefen.Watts;

public class CrashReporter
{
    public static class Holder
    {
        public static final CrashReporter INSTANCE = new CrashReporter();
    }
}
