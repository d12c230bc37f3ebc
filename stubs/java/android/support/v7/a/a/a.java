// Stand-in for the support library's colour state list inflater (obfuscated): hands on to the
// framework's ColorStateList.createFromXml.
package android.support.v7.a.a;

import android.content.res.ColorStateList;
import android.content.res.Resources;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class a {

	public static ColorStateList a(Resources resources, XmlPullParser parser, Resources.Theme theme)
		throws XmlPullParserException, IOException {
		return ColorStateList.createFromXml(resources, parser, theme);
	}
}
