package expo.modules.installedapps;

public final class R {
  private R() {}
}
