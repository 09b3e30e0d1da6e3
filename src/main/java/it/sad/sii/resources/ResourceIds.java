package it.sad.sii.resources;

/**
 * Ids of the application resources used by the Android classes.
 */
public final class ResourceIds
{
	/**
	 * String resource ids.
	 */
	public static final class StringIds
	{
		/**
		 * Id of the message displayed by the Toast when the LocationService is stopped.
		 */
		public static final int serviceStoppedMessage = 0x7f070026;
		
		/**
		 * Id of the title of the LocationService.
		 */
		public static final int serviceTitle = 0x7f070027;
	}
}
