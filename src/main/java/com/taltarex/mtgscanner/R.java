package com.taltarex.mtgscanner;

public final class R {

  private R() {}

  public static final class color {

    private color() {}

    public static int colorPrimary = 0x7f050031;

    public static int iconBackground = 0x7f05006d;

    public static int splashscreen_background = 0x7f0503b7;
  }

  public static final class drawable {

    private drawable() {}

    public static int ic_launcher_background = 0x7f0700aa;

    public static int rn_edit_text_material = 0x7f070104;

    public static int splashscreen_logo = 0x7f070105;
  }

  public static final class integer {

    private integer() {}

    public static int react_native_dev_server_port = 0x7f090047;
  }

  public static final class mipmap {

    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_background = 0x7f0d0001;

    public static int ic_launcher_foreground = 0x7f0d0002;

    public static int ic_launcher_monochrome = 0x7f0d0003;

    public static int ic_launcher_round = 0x7f0d0004;
  }

  public static final class raw {

    private raw() {}

    public static int keep = 0x7f0f0003;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 0x7f0f0004;

    public static int node_modules_expogooglefonts_jetbrainsmono_100thin_italic_jetbrainsmono_100thin_italic = 0x7f0f0005;

    public static int node_modules_expogooglefonts_jetbrainsmono_100thin_jetbrainsmono_100thin = 0x7f0f0006;

    public static int node_modules_expogooglefonts_jetbrainsmono_200extralight_italic_jetbrainsmono_200extralight_italic = 0x7f0f0007;

    public static int node_modules_expogooglefonts_jetbrainsmono_200extralight_jetbrainsmono_200extralight = 0x7f0f0008;

    public static int node_modules_expogooglefonts_jetbrainsmono_300light_italic_jetbrainsmono_300light_italic = 0x7f0f0009;

    public static int node_modules_expogooglefonts_jetbrainsmono_300light_jetbrainsmono_300light = 0x7f0f000a;

    public static int node_modules_expogooglefonts_jetbrainsmono_400regular_italic_jetbrainsmono_400regular_italic = 0x7f0f000b;

    public static int node_modules_expogooglefonts_jetbrainsmono_400regular_jetbrainsmono_400regular = 0x7f0f000c;

    public static int node_modules_expogooglefonts_jetbrainsmono_500medium_italic_jetbrainsmono_500medium_italic = 0x7f0f000d;

    public static int node_modules_expogooglefonts_jetbrainsmono_500medium_jetbrainsmono_500medium = 0x7f0f000e;

    public static int node_modules_expogooglefonts_jetbrainsmono_600semibold_italic_jetbrainsmono_600semibold_italic = 0x7f0f000f;

    public static int node_modules_expogooglefonts_jetbrainsmono_600semibold_jetbrainsmono_600semibold = 0x7f0f0010;

    public static int node_modules_expogooglefonts_jetbrainsmono_700bold_italic_jetbrainsmono_700bold_italic = 0x7f0f0011;

    public static int node_modules_expogooglefonts_jetbrainsmono_700bold_jetbrainsmono_700bold = 0x7f0f0012;

    public static int node_modules_expogooglefonts_jetbrainsmono_800extrabold_italic_jetbrainsmono_800extrabold_italic = 0x7f0f0013;

    public static int node_modules_expogooglefonts_jetbrainsmono_800extrabold_jetbrainsmono_800extrabold = 0x7f0f0014;

    public static int node_modules_expogooglefonts_manrope_200extralight_manrope_200extralight = 0x7f0f0015;

    public static int node_modules_expogooglefonts_manrope_300light_manrope_300light = 0x7f0f0016;

    public static int node_modules_expogooglefonts_manrope_400regular_manrope_400regular = 0x7f0f0017;

    public static int node_modules_expogooglefonts_manrope_500medium_manrope_500medium = 0x7f0f0018;

    public static int node_modules_expogooglefonts_manrope_600semibold_manrope_600semibold = 0x7f0f0019;

    public static int node_modules_expogooglefonts_manrope_700bold_manrope_700bold = 0x7f0f001a;

    public static int node_modules_expogooglefonts_manrope_800extrabold_manrope_800extrabold = 0x7f0f001b;

    public static int node_modules_expogooglefonts_spacegrotesk_300light_spacegrotesk_300light = 0x7f0f001c;

    public static int node_modules_expogooglefonts_spacegrotesk_400regular_spacegrotesk_400regular = 0x7f0f001d;

    public static int node_modules_expogooglefonts_spacegrotesk_500medium_spacegrotesk_500medium = 0x7f0f001e;

    public static int node_modules_expogooglefonts_spacegrotesk_600semibold_spacegrotesk_600semibold = 0x7f0f001f;

    public static int node_modules_expogooglefonts_spacegrotesk_700bold_spacegrotesk_700bold = 0x7f0f0020;
  }

  public static final class string {

    private string() {}

    public static int app_name = 0x7f10001d;

    public static int expo_runtime_version = 0x7f100069;

    public static int expo_splash_screen_resize_mode = 0x7f10006a;

    public static int react_native_dev_server_ip = 0x7f1000ea;
  }

  public static final class style {

    private style() {}

    public static int AppTheme = 0x7f11000d;

    public static int Theme_App_SplashScreen = 0x7f110261;
  }
}
