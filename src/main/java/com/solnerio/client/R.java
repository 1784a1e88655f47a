package com.solnerio.client;

public final class R {
	private R() {}

	public static final class xml {
		public static int print_service_config = 0x7f0b0000;

		private xml() {}
	}
	public static final class string {
		public static int group_printer_name = 0x7f08000d;
		public static int group_printer_service = 0x7f08000e;

		private string() {}
	}
}
