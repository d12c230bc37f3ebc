/*
 * Parses a font-family XML resource into one of two results: a provider request, when the root tag
 * carries authority, package and query attributes, or an array of font file entries read from its
 * font children. Parsing starts at the public entry that skips to the first start tag and requires
 * it to be font-family. Attributes are read through TypedArray objects that are recycled before
 * the parser moves on. Certificate resources named by the provider form become lists of
 * Base64-decoded byte arrays, and a shared skip routine consumes the rest of any element the
 * parser does not use.
 */
package android.support.v4.content.a;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.compat.R;
import android.support.v4.provider.FontRequest;
import android.util.Base64;
import android.util.Xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class a
{
  /**
   * Skips ahead to the first start tag and fails if the document ends first.
   */
  public static a_2 a(XmlPullParser parser, Resources resources)
    throws IOException, XmlPullParserException
  {
    int type;
    do
    {
      type = parser.next();
    } while ((type != XmlPullParser.START_TAG) && (type != XmlPullParser.END_DOCUMENT));
    if (type == XmlPullParser.START_TAG) {
      return b(parser, resources);
    }
    throw new XmlPullParserException("No start tag found");
  }
  
  private static a_2 c(XmlPullParser parser, Resources resources)
    throws IOException, XmlPullParserException
  {
    TypedArray array = resources.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.FontFamily);
    String authority = array.getString(R.styleable.FontFamily_fontProviderAuthority);
    String providerPackage = array.getString(R.styleable.FontFamily_fontProviderPackage);
    String query = array.getString(R.styleable.FontFamily_fontProviderQuery);
    int certsId = array.getResourceId(R.styleable.FontFamily_fontProviderCerts, 0);
    // When these attributes are missing, the fetch strategy defaults to 1 and the timeout to 500.
    int fetchStrategy = array.getInteger(R.styleable.FontFamily_fontProviderFetchStrategy, 1);
    int timeout = array.getInteger(R.styleable.FontFamily_fontProviderFetchTimeout, 500);
    array.recycle();
    // All three of authority, package and query must be present to take the provider form; if any
    // is missing, the children are read as font entries instead.
    if ((authority != null) && (providerPackage != null) && (query != null))
    {
      while (parser.next() != XmlPullParser.END_TAG) {
        a(parser);
      }
      return new d(new FontRequest(authority, providerPackage, query, a(resources, certsId)), fetchStrategy, timeout);
    }
    ArrayList fonts = new ArrayList();
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() == XmlPullParser.START_TAG) {
        if (parser.getName().equals("font")) {
          fonts.add(d(parser, resources));
        } else {
          a(parser);
        }
      }
    }
    // A family with no font children yields null rather than an empty entry array.
    if (fonts.isEmpty()) {
      return null;
    }
    return new b((c[])fonts.toArray(new c[fonts.size()]));
  }
  
  private static a_2 b(XmlPullParser parser, Resources resources)
    throws IOException, XmlPullParserException
  {
    // require throws unless the current event is a start tag named font-family, so a root with any
    // other name fails here.
    parser.require(XmlPullParser.START_TAG, null, "font-family");
    if (parser.getName().equals("font-family"))
    {
      return c(parser, resources);
    }
    a(parser);
    return null;
  }
  
  public static List<List<byte[]>> a(Resources resources, int resId)
  {
    List<List<byte[]>> certificates = null;
    // An id of 0 means no certificates attribute was given, which leads to the empty list below.
    if (resId != 0)
    {
      TypedArray array = resources.obtainTypedArray(resId);
      if (array.length() > 0)
      {
        certificates = new ArrayList();
        // The first item decides the shape: if it is a reference, each item names its own string
        // array and becomes one certificate set; otherwise the resource itself is a single string
        // array and gives one set.
        if (array.getResourceId(0, 0) != 0)
        {
          for (int i = 0; i < array.length(); i++) {
            certificates.add(a(resources.getStringArray(array.getResourceId(i, 0))));
          }
        }
        else
        {
          certificates.add(a(resources.getStringArray(resId)));
        }
      }
      array.recycle();
    }
    if (certificates != null) {
      return certificates;
    }
    // An array with no items also ends here, with the immutable empty list.
    return Collections.emptyList();
  }
  
  private static List<byte[]> a(String[] encoded)
  {
    ArrayList decoded = new ArrayList();
    int count = encoded.length;
    int i = 0;
    while (i < count)
    {
      decoded.add(Base64.decode(encoded[i], Base64.DEFAULT));
      i += 1;
    }
    return decoded;
  }
  
  private static c d(XmlPullParser parser, Resources resources)
    throws IOException, XmlPullParserException
  {
    TypedArray array = resources.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.FontFamilyFont);
    int index;
    // Each attribute prefers the app-namespace version and falls back to the android: one; weight
    // defaults to 400 and style to 0.
    if (array.hasValue(R.styleable.FontFamilyFont_fontWeight)) {
      index = R.styleable.FontFamilyFont_fontWeight;
    } else {
      index = R.styleable.FontFamilyFont_android_fontWeight;
    }
    int weight = array.getInt(index, 400);
    if (array.hasValue(R.styleable.FontFamilyFont_fontStyle)) {
      index = R.styleable.FontFamilyFont_fontStyle;
    } else {
      index = R.styleable.FontFamilyFont_android_fontStyle;
    }
    int style = array.getInt(index, 0);
    if (array.hasValue(R.styleable.FontFamilyFont_font)) {
      index = R.styleable.FontFamilyFont_font;
    } else {
      index = R.styleable.FontFamilyFont_android_font;
    }
    // The resource id and the string form are both read from the same index, so the entry keeps
    // the file name alongside the id.
    int resourceId = array.getResourceId(index, 0);
    String fileName = array.getString(index);
    array.recycle();
    while (parser.next() != XmlPullParser.END_TAG) {
      a(parser);
    }
    // Only a style value of 1 counts as italic; any other value, including the default 0, does
    // not.
    return new c(fileName, weight, style == 1, resourceId);
  }
  
  private static void a(XmlPullParser parser)
    throws IOException, XmlPullParserException
  {
    // Depth starts at 1 for the element already entered; each nested start tag adds one and each
    // end tag subtracts one, so the loop stops right after the matching end tag. Example, entered
    // at <a> in <a><b/></a>: start b gives 2, end b gives 1, end a gives 0.
    for (int depth = 1; depth > 0; depth = depth)
    {
      switch (parser.next())
      {
      default: 
        break;
      case XmlPullParser.START_TAG: 
        depth += 1;
        break;
      case XmlPullParser.END_TAG: 
        depth -= 1;
      }
    }
  }
  
  /**
   * One font child: its file name, weight, italic flag and resource id, as read by the font
   * parser.
   */
  public static final class c
  {
    private final String a;
    private boolean c;
    private int d;
    private int b;
    
    public c(String fileName, int weight, boolean italic, int resourceId)
    {
      a = fileName;
      b = weight;
      c = italic;
      d = resourceId;
    }
    
    public String a()
    {
      return a;
    }
    
    public boolean c()
    {
      return c;
    }
    
    public int d()
    {
      return d;
    }
    
    public int b()
    {
      return b;
    }
  }
  
  /**
   * Common type of the two parse results, so the parse methods can return either one.
   */
  public static abstract interface a_2 {}
  
  /**
   * Result for a family given as font files; when the parser builds it, the array holds at least
   * one entry.
   */
  public static final class b
    implements a_2
  {
    private final c[] a;
    
    public b(c[] fonts)
    {
      a = fonts;
    }
    
    public c[] a()
    {
      return a;
    }
  }
  
  /**
   * Result for a provider-backed family, pairing the request with the fetch strategy and timeout
   * read from the root tag.
   */
  public static final class d
    implements a_2
  {
    private final int c;
    private final FontRequest a;
    private final int b;
    
    public d(FontRequest request, int fetchStrategy, int timeout)
    {
      a = request;
      c = fetchStrategy;
      b = timeout;
    }
    
    public int b()
    {
      return c;
    }
    
    public FontRequest a()
    {
      return a;
    }
    
    public int c()
    {
      return b;
    }
  }
}
