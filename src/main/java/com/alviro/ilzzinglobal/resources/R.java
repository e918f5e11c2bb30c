package com.alviro.ilzzinglobal.resources;

public final class R {
  private R() {}

  public static final class xml {
    private xml() {}

    public static final int network_security_config = 2131623936;
  }

  public static final class string {
    private string() {}

    public static final int app_name = 2131427329;
  }

  public static final class integer {
    private integer() {}

    public static final int google_play_services_version = 2131165185;
  }
}
