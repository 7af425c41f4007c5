package com.example.eime_sdk;

public final class R {
  public static final class drawable {
    public static final int ic_launcher=0x7f02015d;
  }
  public static final class style {
    public static final int AppBaseTheme=0x7f090003;

    public static final int AppTheme=0x7f09002e;
  }
}
