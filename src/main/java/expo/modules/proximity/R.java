package expo.modules.proximity;

public final class R {
  private R() {}
}
