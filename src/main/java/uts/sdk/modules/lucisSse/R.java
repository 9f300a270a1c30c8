package uts.sdk.modules.lucisSse;

public final class R {
  private R() {}
}
