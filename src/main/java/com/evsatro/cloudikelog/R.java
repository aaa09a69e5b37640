package com.evsatro.cloudikelog;

public final class R {
  private R() {}

  public static final class string {
    public static final int app_name = 2132017355;

    private string() {}
  }
}
