package com.quanetra.diamond.book.art.painting.resources;

public final class R {
  private R() {}

  public static final class drawable {
    public static final int android_splash_background = 2131230855;

    public static final int ic_launcher = 2131231026;

    public static final int ic_launcher_large = 2131231027;

    public static final int ic_launcher_large111 = 2131231028;

    private drawable() {}
  }

  public static final class mipmap {
    public static final int ic_launcher = 2131689474;

    public static final int ic_launcher_large = 2131689477;

    private mipmap() {}
  }

  public static final class style {
    public static final int QuanetraUnityTheme = 2131951879;

    private style() {}
  }

  public static final class xml {
    public static final int network_security_config = 2132082690;

    private xml() {}
  }
}
