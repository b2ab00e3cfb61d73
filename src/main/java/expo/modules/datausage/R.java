package expo.modules.datausage;

public final class R {
  private R() {}
}
