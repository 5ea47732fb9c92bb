package angel.devil;

/**
 * Useful class to access all of the resources used by this application.
 * 
 * 
 */
public final class R {
	public static final class drawable {
		public static final int ic_launcher = 0x7f020092;
	}

	public static final class string {
		public static final int app_name = 0x7f070004;
		public static final int hello = 0x7f070003;
	}
}
