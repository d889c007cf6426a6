package th.or.prirelor.where;

public final class R {
	private R() {
	}
	public static final class color {
		private color() {
		}

		public static final int ic_launcher_background = 0x7f050068;
	}

	public static final class drawable {
		private drawable() {
		}

		public static final int app_icon = 0x7f070071;
		public static final int background_error = 0x7f070074;
	}

	public static final class id {
		private id() {
		}

		public static final int error = 0x7f0800b4;
		public static final int error_text = 0x7f0800b5;
		public static final int root = 0x7f08015f;
		public static final int try_again_button = 0x7f0801ce;
		public static final int web_view = 0x7f0801dd;
	}

	public static final class layout {
		private layout() {
		}

		public static final int activity_main = 0x7f0b001c;
		public static final int error_common = 0x7f0b002d;
	}

	public static final class mipmap {
		private mipmap() {
		}

		public static final int ic_launcher = 0x7f0d0000;
		public static final int ic_launcher_foreground = 0x7f0d0001;
		public static final int ic_launcher_round = 0x7f0d0002;
	}

	public static final class string {
		private string() {
		}

		public static final int app_name = 0x7f0f001c;
		public static final int host = 0x7f0f0040;
		public static final int try_again = 0x7f0f00a1;
	}

	public static final class style {
		private style() {
		}

		public static final int Theme_App = 0x7f1001ed;
		public static final int Theme_App_Starting = 0x7f1001ee;
	}

}
