/*
 * Abstract base with empty lifecycle hooks, each taking an opaque object, so a subclass may
 * override any subset of them.
 */
package com.torbedor.iReader.Plug;

public abstract class ILifeCycle
{
    public void onCreate(Object obj)
    {	
    }
    public void onStart(Object obj)
    {
    }
    public void onResume(Object obj)
    {
    }
    public void onPause(Object obj)
    {
    }
    public void onStop(Object obj)
    {
    }
    public void onDestory(Object obj)
    {
    }
}
