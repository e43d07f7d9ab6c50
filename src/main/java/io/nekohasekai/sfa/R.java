package io.nekohasekai.sfa;

public final class R {
  private R() {
  }

  public static final class color {
    public static int ic_launcher_background = 2131034207;

    public static int tv_button_text = 2131035058;

    public static int obromex_accent = 2131035059;

    public static int obromex_accent_dim = 2131035060;

    public static int obromex_accent_light = 2131035061;

    public static int obromex_amber = 2131035062;

    public static int obromex_bg = 2131035063;

    public static int obromex_dialog_btn_primary_text = 2131035064;

    public static int obromex_error = 2131035065;

    public static int obromex_green = 2131035066;

    public static int obromex_hairline = 2131035067;

    public static int obromex_on_accent = 2131035068;

    public static int obromex_purple = 2131035069;

    public static int obromex_purple_dark = 2131035070;

    public static int obromex_red = 2131035071;

    public static int obromex_ring_off = 2131035072;

    public static int obromex_row_active_bg = 2131035073;

    public static int obromex_row_active_border = 2131035074;

    public static int obromex_row_focus_border = 2131035075;

    public static int obromex_row_idle_bg = 2131035076;

    public static int obromex_row_idle_border = 2131035077;

    public static int obromex_row_off_bg = 2131035078;

    public static int obromex_row_off_border = 2131035079;

    public static int obromex_surface = 2131035080;

    public static int obromex_surface_border = 2131035081;

    public static int obromex_text_connected = 2131035082;

    public static int obromex_text_dim = 2131035083;

    public static int obromex_text_faint = 2131035084;

    public static int obromex_text_primary = 2131035085;

    public static int obromex_text_secondary = 2131035086;

    public static int obromex_text_tertiary = 2131035087;

    private color() {
    }
  }

  public static final class dimen {
    public static int tv_overscan_horizontal = 2131100686;

    public static int tv_overscan_vertical = 2131100687;

    public static int obromex_account_text_size = 2131100688;

    public static int obromex_brand_text_size = 2131100689;

    public static int obromex_connection_border_width = 2131100690;

    public static int obromex_connection_border_width_focused = 2131100691;

    public static int obromex_connection_flag_text_size = 2131100692;

    public static int obromex_connection_focus_inset = 2131100693;

    public static int obromex_connection_name_text_size = 2131100694;

    public static int obromex_connection_off_row_height = 2131100695;

    public static int obromex_connection_off_row_icon_size = 2131100696;

    public static int obromex_connection_route_text_size = 2131100697;

    public static int obromex_connection_row_corner = 2131100698;

    public static int obromex_connection_row_gap = 2131100699;

    public static int obromex_connection_row_padding_h = 2131100700;

    public static int obromex_connection_server_row_height = 2131100701;

    public static int obromex_connection_state_dot_size = 2131100702;

    public static int obromex_connection_state_text_size = 2131100703;

    public static int obromex_connections_panel_width = 2131100704;

    public static int obromex_connections_title_text_size = 2131100705;

    public static int obromex_dialog_button_height = 2131100706;

    public static int obromex_dialog_button_text_size = 2131100707;

    public static int obromex_dialog_card_width = 2131100708;

    public static int obromex_dialog_message_text_size = 2131100709;

    public static int obromex_dialog_title_text_size = 2131100710;

    public static int obromex_error_text_size = 2131100711;

    public static int obromex_hint_bar_height = 2131100712;

    public static int obromex_hint_text_size = 2131100713;

    public static int obromex_logo_diamond_size = 2131100714;

    public static int obromex_pairing_button_padding_h = 2131100715;

    public static int obromex_pairing_button_padding_v = 2131100716;

    public static int obromex_pairing_button_v_margin = 2131100717;

    public static int obromex_pairing_button_width = 2131100718;

    public static int obromex_pairing_code_text_size = 2131100719;

    public static int obromex_pairing_hint_text_size = 2131100720;

    public static int obromex_pairing_title_text_size = 2131100721;

    public static int obromex_pairing_topbar_height = 2131100722;

    public static int obromex_ring_diameter = 2131100723;

    public static int obromex_ring_glow_diameter = 2131100724;

    public static int obromex_ring_icon_size = 2131100725;

    public static int obromex_ring_stroke_width = 2131100726;

    public static int obromex_row_height = 2131100727;

    public static int obromex_row_text_size = 2131100728;

    public static int obromex_services_chip_height = 2131100729;

    public static int obromex_services_chip_text_size = 2131100730;

    public static int obromex_services_dot_size = 2131100731;

    public static int obromex_services_title_text_size = 2131100732;

    public static int obromex_status_ip_text_size = 2131100733;

    public static int obromex_status_label_text_size = 2131100734;

    public static int obromex_status_server_text_size = 2131100735;

    public static int obromex_status_value_text_size = 2131100736;

    public static int obromex_topbar_height = 2131100737;

    private dimen() {
    }
  }

  public static final class drawable {
    public static int banner = 2131165305;

    public static int ic_launcher_foreground = 2131165332;

    public static int ic_menu = 2131165336;

    public static int ic_obromex_power = 2131165343;

    public static int ic_obromex_ring_arc = 2131165344;

    public static int tv_button_bg = 2131165422;

    public static int tv_error_chip_bg = 2131165423;

    public static int tv_notice_chip_bg = 2131165424;

    public static int obromex_dialog_btn_primary_bg = 2131165425;

    public static int obromex_dialog_btn_secondary_bg = 2131165426;

    public static int obromex_dialog_card_bg = 2131165427;

    public static int obromex_glow_radial = 2131165428;

    public static int obromex_ring_shape = 2131165429;

    public static int obromex_row_bg = 2131165430;

    public static int obromex_service_chip_bg = 2131165431;

    public static int obromex_service_dot = 2131165432;

    private drawable() {
    }
  }

  public static final class font {
    public static int golos_text = 2131230720;

    private font() {
    }
  }

  public static final class id {
    public static int account_status_text = 2131296304;

    public static int arc_spinner = 2131296340;

    public static int brand_title = 2131296361;

    public static int connections_list_container = 2131296385;

    public static int connections_scroll = 2131296386;

    public static int diag_button = 2131296413;

    public static int error_text = 2131296445;

    public static int glow_view = 2131296469;

    public static int ip_text = 2131296497;

    public static int logo_diamond = 2131296513;

    public static int main_root = 2131296516;

    public static int power_icon = 2131296632;

    public static int refresh_button = 2131296643;

    public static int ring_container = 2131296651;

    public static int ring_view = 2131296652;

    public static int server_line_text = 2131296681;

    public static int service_check_row = 2131296682;

    public static int services_title_text = 2131296683;

    public static int status_label = 2131296719;

    public static int status_text = 2131296720;

    public static int unpair_button = 2131296782;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_main = 2131492892;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 2131755036;

    public static int status_started = 2131755185;

    public static int status_starting = 2131755186;

    public static int stop = 2131755187;

    public static int obromex_account_change_cancel = 2131755191;

    public static int obromex_account_change_confirm = 2131755192;

    public static int obromex_account_change_message = 2131755193;

    public static int obromex_account_change_title = 2131755194;

    public static int obromex_diag_log_unavailable = 2131755195;

    public static int obromex_refresh_subscription = 2131755196;

    private string() {
    }
  }

  public static final class style {
    public static int AppTheme = 2131820555;

    public static int AppTheme_Base = 2131820556;

    public static int AppTheme_Base_V23 = 2131820557;

    public static int AppTheme_Base_V23_Night = 2131820558;

    public static int AppTheme_Base_V26 = 2131820559;

    public static int AppTheme_Base_V26_Night = 2131820560;

    public static int AppTheme_Base_V27 = 2131820561;

    public static int AppTheme_Translucent = 2131820562;

    public static int BottomSheetDialogTheme = 2131820843;

    private style() {
    }
  }

  public static final class xml {
    public static int _generated_res_locale_config = 2131951616;

    public static int backup_rules = 2131951617;

    public static int data_extraction_rules = 2131951618;

    private xml() {
    }
  }
}
