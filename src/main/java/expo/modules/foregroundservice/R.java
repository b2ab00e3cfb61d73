package expo.modules.foregroundservice;

public final class R {
  private R() {}
}
