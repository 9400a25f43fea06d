package com.vallatro.supportagent.mobile;

public final class R {
  private R() {}

  public static final class drawable {
    public static int bg_controlbox_header = 0x7f070079;
    public static int bg_outline = 0x7f07007a;
    public static int bg_status_active = 0x7f07007b;
    public static int bg_status_idle = 0x7f07007c;
    public static int ic_apk = 0x7f07008a;
    public static int ic_camera = 0x7f070092;
    public static int ic_controlbox_shield = 0x7f070095;
    public static int ic_ram = 0x7f07009e;
    public static int ic_tools = 0x7f0700a0;

    private drawable() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0b001c;

    private layout() {}
  }

  public static final class string {
    public static int app_name = 0x7f0f001c;

    private string() {}
  }

  public static final class color {
    public static int navigation_item = 0x7f0502f8;
    public static int cb_primary = 0x7f050034;
    public static int cb_primary_dark = 0x7f050035;
    public static int cb_surface = 0x7f050038;
    public static int cb_card = 0x7f05002f;
    public static int cb_text = 0x7f050039;
    public static int cb_muted = 0x7f050033;
    public static int cb_line = 0x7f050032;
    public static int cb_idle = 0x7f050030;
    public static int cb_idle_bg = 0x7f050031;
    public static int cb_success = 0x7f050036;
    public static int cb_success_bg = 0x7f050037;

    private color() {}
  }

  public static final class style {
    public static int Theme_ControlBoxSupportAgent = 0x7f100221;

    private style() {}
  }

  public static final class id {
    public static int bottomNavigation = 0x7f08005a;
    public static int menu_activity = 0x7f0800f5;
    public static int menu_apps = 0x7f0800f6;
    public static int menu_console = 0x7f0800f7;
    public static int menu_files = 0x7f0800f8;
    public static int menu_session = 0x7f0800f9;
    public static int workspaceCard = 0x7f0801d5;
    public static int sessionTitle = 0x7f080173;
    public static int sessionStatus = 0x7f080172;
    public static int sessionDescription = 0x7f080171;
    public static int activateButton = 0x7f080042;
    public static int endSessionButton = 0x7f08009e;
    public static int refreshButton = 0x7f080150;
    public static int appsCard = 0x7f08004c;
    public static int filesCard = 0x7f0800a7;
    public static int screenshotCard = 0x7f08015e;
    public static int workspaceTitle = 0x7f0801d8;
    public static int workspaceMessage = 0x7f0801d7;
    public static int workspaceIcon = 0x7f0801d6;
    public static int deviceToolsCard = 0x7f080086;
    public static int telemetryCard = 0x7f0801a2;
    public static int activationState = 0x7f080043;

    private id() {}
  }

  public static final class menu {
    public static int bottom_navigation = 0x7f0d0000;

    private menu() {}
  }
}
