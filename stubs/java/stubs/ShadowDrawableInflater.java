package stubs;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The Android host's part: on a device the system class loader holds the framework, so a
 * drawable named by its framework class (as the progress dialog's spinner is) inflates from
 * Resources made with the plain constructor, as the support library's TintResources are. Under
 * Robolectric the framework lives in the sandbox's class loader, which this hands in instead.
 */
@Implements(className = "android.graphics.drawable.DrawableInflater", isInAndroidSdk = false)
public class ShadowDrawableInflater {

	@RealObject
	private Object realInflater;

	@Implementation
	protected void __constructor__(Resources res, ClassLoader classLoader) {
		// The framework's constructor keeps the classLoader it is given; this one drops it.
		Shadow.invokeConstructor(realInflater.getClass(), realInflater,
				ClassParameter.from(Resources.class, res),
				ClassParameter.from(ClassLoader.class, Resources.class.getClassLoader()));
	}
}
