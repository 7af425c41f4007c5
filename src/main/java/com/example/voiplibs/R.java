package com.example.voiplibs;

public final class R {
  public static final class string {
    public static final int app_name=0x7f070044;
  }
  public static final class style {
    public static final int AppBaseTheme=0x7f090003;

    public static final int AppTheme=0x7f09002e;
  }
}
