/*
 * Gives each Context one cached helper that lists the device's displays, held in a weak map so an
 * entry can go once its Context is no longer strongly held. On API 17 and later the helper asks
 * DisplayManager for every display; on older releases it can report only the default display from
 * WindowManager.
 */
package android.support.v4.b.a;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import java.util.WeakHashMap;

public abstract class a
{
  private static final WeakHashMap<Context, a> a = new WeakHashMap();
  
  a() {}
  
  public static a a(Context context)
  {
    // Locking on the shared map makes lookup and insert one step, so two threads asking for the
    // same Context get the same instance.
    synchronized (a)
    {
      a instance = a.get(context);
      if (instance == null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
          instance = new b(context);
        } else {
          instance = new a_2(context);
        }
        a.put(context, instance);
      }
      return instance;
    }
  }
  
  public abstract Display[] a();
  
  private static class b
    extends a
  {
    private final DisplayManager a;
    
    b(Context context)
    {
      a = ((DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE));
    }
    
    @Override
    public Display[] a()
    {
      return a.getDisplays();
    }
  }
  
  private static class a_2
    extends a
  {
    private final WindowManager a;
    
    a_2(Context context)
    {
      a = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE));
    }
    
    @Override
    public Display[] a()
    {
      return new Display[] { a.getDefaultDisplay() };
    }
  }
}
