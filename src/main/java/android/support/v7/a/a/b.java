/*
 * Loads color state lists and drawables for a Context, with a back-port path for releases before
 * API 23. Below that level, a lookup first checks a per-Context cache whose entries remember the
 * Configuration they were inflated under. It then tries inflating the resource XML with the compat
 * inflater, and finally falls back to ContextCompat. Cache reads and writes share one lock object,
 * and the TypedValue used to inspect a resource is reused per thread.
 */
package android.support.v7.a.a;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ColorStateListInflaterCompat;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

public final class b
{
  private static final WeakHashMap<Context, SparseArray<a>> colorStateCaches = new WeakHashMap(0);
  private static final Object c = new Object();
  private static final ThreadLocal<TypedValue> typedValueCache = new ThreadLocal();
  
  private static void a(Context context, int resId, ColorStateList colorStateList)
  {
    synchronized (c)
    {
      SparseArray<a> entries = colorStateCaches.get(context);
      if (entries == null)
      {
        entries = new SparseArray();
        colorStateCaches.put(context, entries);
      }
      // Each entry records the current Configuration so the read path can reject it after a
      // configuration change.
      entries.append(resId, new a(colorStateList, context.getResources().getConfiguration()));
    }
  }
  
  public static Drawable b(Context context, int resId)
  {
    return AppCompatDrawableManager.get().getDrawable(context, resId);
  }
  
  public static ColorStateList a(Context context, int resId)
  {
    // API 23 and later resolve color state lists natively, so the cache is bypassed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return context.getColorStateList(resId);
    }
    ColorStateList colorStateList = d(context, resId);
    if (colorStateList != null) {
      return colorStateList;
    }
    colorStateList = c(context, resId);
    if (colorStateList != null)
    {
      // Only lists built by the compat inflater are cached; the ContextCompat fallback result is
      // not stored.
      a(context, resId, colorStateList);
      return colorStateList;
    }
    return ContextCompat.getColorStateList(context, resId);
  }
  
  private static ColorStateList d(Context context, int resId)
  {
    synchronized (c)
    {
      SparseArray<a> entries = colorStateCaches.get(context);
      if ((entries != null) && (entries.size() > 0))
      {
        a entry = entries.get(resId);
        if (entry != null)
        {
          // A changed Configuration, such as a rotation or locale switch, makes the cached list
          // stale, so it is removed and the caller reinflates.
          if (entry.b.equals(context.getResources().getConfiguration())) {
            return entry.a;
          }
          entries.remove(resId);
        }
      }
      return null;
    }
  }
  
  private static TypedValue a()
  {
    TypedValue value = typedValueCache.get();
    if (value == null)
    {
      value = new TypedValue();
      typedValueCache.set(value);
    }
    return value;
  }
  
  private static ColorStateList c(Context context, int resId)
  {
    // A resource that resolves to a plain color int is left to the framework, and no inflation is
    // tried.
    if (e(context, resId)) {
      return null;
    }
    Resources resources = context.getResources();
    XmlResourceParser parser = resources.getXml(resId);
    try
    {
      return ColorStateListInflaterCompat.createFromXml(resources, parser, context.getTheme());
    }
    catch (Exception exception)
    {
      // Any inflation failure is logged and turned into null, which sends the caller on to the
      // ContextCompat fallback.
      Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", exception);
    }
    return null;
  }
  
  private static boolean e(Context context, int resId)
  {
    Resources resources = context.getResources();
    TypedValue value = a();
    boolean result = true;
    // Passing true resolves references, so a color given through an alias is typed by what it
    // finally points at.
    resources.getValue(resId, value, true);
    // plain color values (types 28..31) are not color state list files
    if ((value.type < TypedValue.TYPE_FIRST_COLOR_INT) || (value.type > TypedValue.TYPE_LAST_COLOR_INT)) {
      result = false;
    }
    return result;
  }
  
  /**
   * Cache entry pairing an inflated list with the Configuration it was built under.
   */
  private static class a
  {
    final ColorStateList a;
    final Configuration b;
    
    a(ColorStateList colorStateList, Configuration configuration)
    {
      a = colorStateList;
      b = configuration;
    }
  }
}
