package expo.modules.cardscanner;

public final class R {

  private R() {}

  public static final class raw {

    private raw() {}

    public static int card_scanner_tone_high = 0x7f0f0000;

    public static int card_scanner_tone_low = 0x7f0f0001;

    public static int card_scanner_tone_mid = 0x7f0f0002;
  }
}
