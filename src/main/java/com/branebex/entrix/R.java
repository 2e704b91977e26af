package com.branebex.entrix;

public final class R {

    public static final class attr {
        public static int border = 2130968633;
        public static int border_color = 2130968634;
        public static int border_width = 2130968635;
        public static int centered = 2130968655;
        public static int circularImageViewStyle = 2130968661;
        public static int clipPadding = 2130968662;
        public static int fadeDelay = 2130968715;
        public static int fadeLength = 2130968716;
        public static int fades = 2130968717;
        public static int fillColor = 2130968718;
        public static int footerColor = 2130968732;
        public static int footerIndicatorHeight = 2130968733;
        public static int footerIndicatorStyle = 2130968734;
        public static int footerIndicatorUnderlinePadding = 2130968735;
        public static int footerLineHeight = 2130968736;
        public static int footerPadding = 2130968737;
        public static int gapWidth = 2130968739;
        public static int linePosition = 2130968758;
        public static int lineWidth = 2130968759;
        public static int pageColor = 2130968791;
        public static int radius = 2130968805;
        public static int selectedBold = 2130968815;
        public static int selectedColor = 2130968816;
        public static int shadow = 2130968817;
        public static int shadow_color = 2130968818;
        public static int shadow_radius = 2130968819;
        public static int snap = 2130968826;
        public static int strokeColor = 2130968833;
        public static int strokeWidth = 2130968834;
        public static int titlePadding = 2130968876;
        public static int topPadding = 2130968885;
        public static int unselectedColor = 2130968890;
        public static int vpiCirclePageIndicatorStyle = 2130968893;
        public static int vpiIconPageIndicatorStyle = 2130968894;
        public static int vpiLinePageIndicatorStyle = 2130968895;
        public static int vpiTabPageIndicatorStyle = 2130968896;
        public static int vpiTitlePageIndicatorStyle = 2130968897;
        public static int vpiUnderlinePageIndicatorStyle = 2130968898;

        private attr() {
        }
    }

    public static final class bool {
        public static int default_circle_indicator_centered = 2131034114;
        public static int default_circle_indicator_snap = 2131034115;
        public static int default_line_indicator_centered = 2131034116;
        public static int default_title_indicator_selected_bold = 2131034117;
        public static int default_underline_indicator_fades = 2131034118;

        private bool() {
        }
    }

    public static final class color {
        public static int appBackgroundColor = 2131099677;
        public static int default_circle_indicator_fill_color = 2131099696;
        public static int default_circle_indicator_page_color = 2131099697;
        public static int default_circle_indicator_stroke_color = 2131099698;
        public static int default_line_indicator_selected_color = 2131099699;
        public static int default_line_indicator_unselected_color = 2131099700;
        public static int default_title_indicator_footer_color = 2131099701;
        public static int default_title_indicator_selected_color = 2131099702;
        public static int default_title_indicator_text_color = 2131099703;
        public static int default_underline_indicator_selected_color = 2131099704;
        public static int fontColor = 2131099711;
        public static int orange = 2131099731;
        public static int vpi__background_holo_dark = 2131099754;
        public static int vpi__background_holo_light = 2131099755;
        public static int vpi__bright_foreground_disabled_holo_dark = 2131099756;
        public static int vpi__bright_foreground_disabled_holo_light = 2131099757;
        public static int vpi__bright_foreground_holo_dark = 2131099758;
        public static int vpi__bright_foreground_holo_light = 2131099759;
        public static int vpi__bright_foreground_inverse_holo_dark = 2131099760;
        public static int vpi__bright_foreground_inverse_holo_light = 2131099761;
        public static int vpi__dark_theme = 2131099762;
        public static int vpi__light_theme = 2131099763;

        private color() {
        }
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131165265;
        public static int activity_vertical_margin = 2131165266;
        public static int black = 2131165267;
        public static int bold = 2131165268;
        public static int default_circle_indicator_radius = 2131165276;
        public static int default_circle_indicator_stroke_width = 2131165277;
        public static int default_line_indicator_gap_width = 2131165278;
        public static int default_line_indicator_line_width = 2131165279;
        public static int default_line_indicator_stroke_width = 2131165280;
        public static int default_title_indicator_clip_padding = 2131165281;
        public static int default_title_indicator_footer_indicator_height = 2131165282;
        public static int default_title_indicator_footer_indicator_underline_padding = 2131165283;
        public static int default_title_indicator_footer_line_height = 2131165284;
        public static int default_title_indicator_footer_padding = 2131165285;
        public static int default_title_indicator_text_size = 2131165286;
        public static int default_title_indicator_title_padding = 2131165287;
        public static int default_title_indicator_top_padding = 2131165288;
        public static int regular = 2131165313;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int bimbo_available_bk = 2131230800;
        public static int bimbo_btn_icon = 2131230801;
        public static int bimbo_notallowed_bk = 2131230802;
        public static int bimbo_notavailable_bk = 2131230803;
        public static int bimbo_warning_bk = 2131230804;
        public static int bluetooth = 2131230805;
        public static int check_bk = 2131230814;
        public static int dades = 2131230815;
        public static int doors_opendoor_btn_bk = 2131230816;
        public static int entrix_icon_configure = 2131230817;
        public static int entrix_icon_notallowed = 2131230818;
        public static int entrix_icon_notavailable = 2131230819;
        public static int entrix_icon_open = 2131230820;
        public static int entrix_icon_refresh = 2131230821;
        public static int entrix_img_portada = 2131230822;
        public static int entrix_logo = 2131230823;
        public static int entrix_menu = 2131230824;
        public static int ic_launcher_foreground = 2131230831;
        public static int icon_manager = 2131230832;
        public static int icon_telephone = 2131230833;
        public static int opendoor_animation_1 = 2131230847;
        public static int opendoor_animation_2 = 2131230848;
        public static int opendoor_animation_3 = 2131230849;
        public static int popup_bk = 2131230850;
        public static int popup_button_all_blue_bk = 2131230851;
        public static int popup_button_all_green_bk = 2131230852;
        public static int popup_button_half_blue_bk = 2131230853;
        public static int popup_button_half_red_bk = 2131230854;
        public static int rounded = 2131230855;
        public static int rounded_gray = 2131230856;
        public static int rounded_orange = 2131230857;
        public static int rounded_orange_button = 2131230858;
        public static int slide1_photo = 2131230859;
        public static int slide2_photo = 2131230860;
        public static int slide3_photo = 2131230861;
        public static int slide4_photo = 2131230862;
        public static int splash_logo = 2131230863;
        public static int success_logo = 2131230864;
        public static int textfield_bk = 2131230866;
        public static int top_logo = 2131230869;
        public static int tour_slide1_photo = 2131230870;
        public static int tour_slide2_photo = 2131230871;
        public static int tour_slide3_photo = 2131230872;
        public static int tour_slide4_photo = 2131230873;
        public static int vpi__tab_indicator = 2131230874;
        public static int vpi__tab_selected_focused_holo = 2131230875;
        public static int vpi__tab_selected_holo = 2131230876;
        public static int vpi__tab_selected_pressed_holo = 2131230877;
        public static int vpi__tab_unselected_focused_holo = 2131230878;
        public static int vpi__tab_unselected_holo = 2131230879;
        public static int vpi__tab_unselected_pressed_holo = 2131230880;

        private drawable() {
        }
    }

    public static final class id {
        public static int already_installed = 2131296317;
        public static int bottom = 2131296322;
        public static int btn_continue = 2131296323;
        public static int check_check_lopd = 2131296327;
        public static int check_label_lopd = 2131296328;
        public static int doors_hint = 2131296341;
        public static int doors_list = 2131296342;
        public static int doors_list_item_icon = 2131296343;
        public static int doors_list_item_installer = 2131296344;
        public static int doors_list_item_name = 2131296345;
        public static int first_slide_bottom = 2131296352;
        public static int fourth_slide_bottom = 2131296354;
        public static int global_html = 2131296356;
        public static int global_webview = 2131296357;
        public static int go_to_begin = 2131296358;
        public static int header_btn_menu = 2131296360;
        public static int header_logo = 2131296361;
        public static int imageView = 2131296369;
        public static int imageView2 = 2131296370;
        public static int imageView3 = 2131296371;
        public static int installdoors_hint = 2131296373;
        public static int installdoors_install = 2131296374;
        public static int installdoors_list = 2131296375;
        public static int installdoors_title = 2131296376;
        public static int installs_list = 2131296377;
        public static int installs_list_item_contact = 2131296378;
        public static int installs_list_item_name = 2131296379;
        public static int installs_list_item_null = 2131296380;
        public static int installs_list_item_right = 2131296381;
        public static int installs_list_item_tel = 2131296382;
        public static int installs_text = 2131296383;
        public static int installs_title = 2131296384;
        public static int lblIntroVersion = 2131296386;
        public static int lbl_text = 2131296387;
        public static int lbl_title = 2131296388;
        public static int legal_webview = 2131296389;
        public static int linear_below = 2131296392;
        public static int none = 2131296401;
        public static int phone_email = 2131296409;
        public static int phone_hint = 2131296410;
        public static int phone_phone = 2131296411;
        public static int phone_prefix = 2131296412;
        public static int phone_text = 2131296413;
        public static int phone_title = 2131296414;
        public static int phone_titleform = 2131296415;
        public static int popup_debug_message = 2131296416;
        public static int popup_debug_ok = 2131296417;
        public static int popup_footer = 2131296418;
        public static int popup_message_cancel = 2131296419;
        public static int popup_message_edit = 2131296420;
        public static int popup_message_footer = 2131296421;
        public static int popup_message_header = 2131296422;
        public static int popup_message_message = 2131296423;
        public static int popup_message_message_container = 2131296424;
        public static int popup_message_ok = 2131296425;
        public static int popup_message_title = 2131296426;
        public static int popup_schedule_left = 2131296427;
        public static int popup_schedule_right = 2131296428;
        public static int rl_permissions = 2131296435;
        public static int second_slide_bottom = 2131296450;
        public static int send = 2131296452;
        public static int swipe_container = 2131296466;
        public static int t1 = 2131296467;
        public static int t2 = 2131296468;
        public static int t21 = 2131296469;
        public static int t22 = 2131296470;
        public static int t31 = 2131296471;
        public static int t32 = 2131296472;
        public static int t41 = 2131296473;
        public static int t42 = 2131296474;
        public static int t44 = 2131296475;
        public static int t45 = 2131296476;
        public static int t46 = 2131296477;
        public static int t47 = 2131296478;
        public static int t48 = 2131296479;
        public static int t49 = 2131296480;
        public static int third_slide_bottom = 2131296499;
        public static int top = 2131296504;
        public static int triangle = 2131296506;
        public static int underline = 2131296508;
        public static int what_is = 2131296517;

        private id() {
        }
    }

    public static final class integer {
        public static int default_circle_indicator_orientation = 2131361801;
        public static int default_title_indicator_footer_indicator_style = 2131361802;
        public static int default_title_indicator_line_position = 2131361803;
        public static int default_underline_indicator_fade_delay = 2131361804;
        public static int default_underline_indicator_fade_length = 2131361805;

        private integer() {
        }
    }

    public static final class layout {
        public static int doors_list_item = 2131492893;
        public static int doors_list_item_twolines = 2131492894;
        public static int doors_refresh_item = 2131492895;
        public static int header_menu = 2131492896;
        public static int installs_list_item = 2131492899;
        public static int page_doors = 2131492915;
        public static int page_doors_old = 2131492916;
        public static int page_global = 2131492917;
        public static int page_help = 2131492918;
        public static int page_installdoors = 2131492919;
        public static int page_installs = 2131492920;
        public static int page_legal = 2131492921;
        public static int page_permissions = 2131492922;
        public static int page_permissions_nocar = 2131492923;
        public static int page_permissions_old = 2131492924;
        public static int page_phone = 2131492925;
        public static int page_portada = 2131492926;
        public static int page_portada_slide1 = 2131492927;
        public static int page_portada_slide2 = 2131492928;
        public static int page_portada_slide3 = 2131492929;
        public static int page_portada_slide4 = 2131492930;
        public static int popup_debug = 2131492931;
        public static int popup_longmessage = 2131492932;
        public static int popup_message = 2131492933;
        public static int popup_message_new = 2131492934;
        public static int popup_prompt = 2131492935;
        public static int popup_prompt_new = 2131492936;
        public static int popup_query = 2131492937;
        public static int popup_query_new = 2131492938;
        public static int popup_schedule = 2131492939;
        public static int popup_schedule_line = 2131492940;
        public static int prefix_list_item = 2131492941;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
        public static int ic_launcher_round_adaptive_back = 2131558402;
        public static int ic_launcher_round_adaptive_fore = 2131558403;

        private mipmap() {
        }
    }

    public static final class string {
        public static int aa_doors_no_doors = 2131623936;
        public static int aa_doors_scanning = 2131623937;
        public static int aa_error_general_message = 2131623938;
        public static int aa_error_general_title = 2131623939;
        public static int aa_error_invalid_device_message = 2131623940;
        public static int aa_error_invalid_device_title = 2131623941;
        public static int aa_error_no_permissions_message = 2131623942;
        public static int aa_error_no_permissions_title = 2131623943;
        public static int aa_error_not_logged_in_message = 2131623944;
        public static int aa_error_not_logged_in_title = 2131623945;
        public static int aa_update = 2131623946;
        public static int action_settings = 2131623974;
        public static int app_name = 2131623976;
        public static int aviso_legal_title = 2131623977;
        public static int background_permission = 2131623978;
        public static int btn_aceptar = 2131623979;
        public static int btn_avis_legal = 2131623980;
        public static int btn_ayuda = 2131623981;
        public static int btn_cancelar = 2131623982;
        public static int btn_continuar = 2131623983;
        public static int btn_no = 2131623984;
        public static int btn_permissions = 2131623985;
        public static int btn_si = 2131623986;
        public static int btn_volver_a_inicio = 2131623987;
        public static int button_back = 2131623988;
        public static int button_backhome = 2131623989;
        public static int button_multiples = 2131623990;
        public static int button_send = 2131623991;
        public static int doors_error_btcommandfailed = 2131624000;
        public static int doors_error_devicecode = 2131624001;
        public static int doors_error_nopermission = 2131624002;
        public static int doors_error_timemismatch = 2131624003;
        public static int doors_nobluetooth = 2131624004;
        public static int doors_nobluetooth_nogeoloc = 2131624005;
        public static int doors_nodoorsmessage = 2131624006;
        public static int doors_nogeoloc = 2131624007;
        public static int doors_nopermissions = 2131624008;
        public static int doors_nopermissions_close = 2131624009;
        public static int doors_nopermissions_settings = 2131624010;
        public static int doors_refreshmessage = 2131624011;
        public static int doorstatus_allowed = 2131624012;
        public static int doorstatus_config = 2131624013;
        public static int doorstatus_notallowed = 2131624014;
        public static int doorstatus_notavailable = 2131624015;
        public static int error_bluetooth_PoweredOff = 2131624016;
        public static int error_bluetooth_Resetting = 2131624017;
        public static int error_bluetooth_Unauthorized = 2131624018;
        public static int error_bluetooth_Unsupported = 2131624019;
        public static int error_invalid_email = 2131624020;
        public static int error_invalid_marketing = 2131624021;
        public static int error_invalid_number = 2131624022;
        public static int error_location_PoweredOff = 2131624023;
        public static int error_location_Unauthorized = 2131624024;
        public static int error_no_internet = 2131624025;
        public static int error_no_server = 2131624026;
        public static int error_wrong_number = 2131624027;
        public static int global_title = 2131624028;
        public static int help_html = 2131624029;
        public static int help_title = 2131624030;
        public static int home_btn_phone = 2131624031;
        public static int home_btn_que = 2131624032;
        public static int home_msg_intro = 2131624033;
        public static int horario = 2131624034;
        public static int horario_a = 2131624035;
        public static int horario_basic = 2131624036;
        public static int horario_de = 2131624037;
        public static int horario_domingo = 2131624038;
        public static int horario_jueves = 2131624039;
        public static int horario_lunes = 2131624040;
        public static int horario_martes = 2131624041;
        public static int horario_miercoles = 2131624042;
        public static int horario_nofestivos = 2131624043;
        public static int horario_sabado = 2131624044;
        public static int horario_valido_a = 2131624045;
        public static int horario_valido_de = 2131624046;
        public static int horario_valido_desde = 2131624047;
        public static int horario_viernes = 2131624048;
        public static int horario_y = 2131624049;
        public static int installdoors_title = 2131624050;
        public static int installdoors_txt = 2131624051;
        public static int installs_title = 2131624052;
        public static int installs_txt = 2131624053;
        public static int intro_slider1_title = 2131624054;
        public static int intro_slider1_txt1 = 2131624055;
        public static int intro_slider2_title = 2131624056;
        public static int intro_slider2_txt1 = 2131624057;
        public static int intro_slider3_title = 2131624058;
        public static int intro_slider3_txt1 = 2131624059;
        public static int intro_slider4_btn_avis_legal = 2131624060;
        public static int intro_slider4_btn_enviar = 2131624061;
        public static int intro_slider4_btn_inicio = 2131624062;
        public static int intro_slider4_error_emptyfields = 2131624063;
        public static int intro_slider4_error_novalidemail = 2131624064;
        public static int intro_slider4_error_server = 2131624065;
        public static int intro_slider4_lbl1 = 2131624066;
        public static int intro_slider4_lbl2 = 2131624067;
        public static int intro_slider4_lbl3 = 2131624068;
        public static int intro_slider4_lbl4 = 2131624069;
        public static int intro_slider4_lbl5 = 2131624070;
        public static int intro_slider4_lbl6 = 2131624071;
        public static int intro_slider4_lopd = 2131624072;
        public static int intro_slider4_message_title = 2131624073;
        public static int intro_slider4_success = 2131624074;
        public static int intro_slider4_title = 2131624075;
        public static int intro_slider4_txt1 = 2131624076;
        public static int lang = 2131624077;
        public static int menu_configuracion = 2131624078;
        public static int menu_global = 2131624079;
        public static int menu_home = 2131624080;
        public static int menu_instalaciones = 2131624081;
        public static int menu_legal = 2131624082;
        public static int menu_privacy = 2131624083;
        public static int permissions_text = 2131624084;
        public static int permissions_text_nocar = 2131624085;
        public static int permissions_title = 2131624086;
        public static int phone_email = 2131624087;
        public static int phone_hint = 2131624088;
        public static int phone_introduce = 2131624089;
        public static int phone_lopd = 2131624090;
        public static int phone_telephone = 2131624091;
        public static int phone_text = 2131624092;
        public static int phone_title = 2131624093;
        public static int privacy_title = 2131624094;
        public static int send = 2131624096;
        public static int server_error_1 = 2131624097;
        public static int server_error_2 = 2131624098;
        public static int server_error_3 = 2131624099;
        public static int server_error_4 = 2131624100;
        public static int server_error_5 = 2131624101;
        public static int server_error_6 = 2131624102;
        public static int server_error_7 = 2131624103;
        public static int server_error_8 = 2131624104;
        public static int server_error_notexist = 2131624105;
        public static int server_getsmscode_error = 2131624106;
        public static int server_getsmscode_error_invalidcode = 2131624107;
        public static int server_getsmscode_message = 2131624108;
        public static int server_getsmscode_title = 2131624109;
        public static int success_msg = 2131624111;
        public static int tab = 2131624112;
        public static int updatedata_error = 2131624113;
        public static int updatedata_warning = 2131624114;
        public static int version_newversion_cancel = 2131624115;
        public static int version_newversion_go = 2131624116;
        public static int version_newversion_msg = 2131624117;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int CarAppTheme = 2131689634;
        public static int TextAppearance_TabPageIndicator = 2131689720;
        public static int Theme_PageIndicatorDefaults = 2131689746;
        public static int Widget = 2131689756;
        public static int Widget_IconPageIndicator = 2131689832;
        public static int Widget_TabPageIndicator = 2131689833;

        private style() {
        }
    }

    public static final class styleable {
        public static int CircularImageView_border = 0;
        public static int CircularImageView_border_color = 1;
        public static int CircularImageView_border_width = 2;
        public static int CircularImageView_shadow = 3;
        public static int CircularImageView_shadow_color = 4;
        public static int CircularImageView_shadow_radius = 5;
        public static int[] CirclePageIndicator = {16842948, 16842964, R.attr.centered, 2130968718, 2130968791, R.attr.radius, R.attr.snap, 2130968833, 2130968834};
        public static int[] CircularImageView = {2130968633, 2130968634, 2130968635, 2130968817, 2130968818, 2130968819};
        public static int[] LinePageIndicator = {16842964, R.attr.centered, 2130968739, R.attr.lineWidth, R.attr.selectedColor, 2130968834, 2130968890};
        public static int[] Theme = {2130968661};
        public static int[] TitlePageIndicator = {16842901, 16842904, 16842964, 2130968662, 2130968732, 2130968733, 2130968734, 2130968735, 2130968736, 2130968737, 2130968758, R.attr.selectedBold, 2130968816, 2130968876, 2130968885};
        public static int[] UnderlinePageIndicator = {16842964, 2130968715, 2130968716, R.attr.fades, 2130968816};
        public static int[] ViewPagerIndicator = {2130968893, 2130968894, 2130968895, 2130968896, 2130968897, 2130968898};
        public static int CirclePageIndicator_centered = 2;
        public static int CirclePageIndicator_fillColor = 3;
        public static int CirclePageIndicator_pageColor = 4;
        public static int CirclePageIndicator_radius = 5;
        public static int CirclePageIndicator_snap = 6;
        public static int CirclePageIndicator_strokeColor = 7;
        public static int CirclePageIndicator_strokeWidth = 8;
        public static int CirclePageIndicator_android_orientation = 0;
        public static int CirclePageIndicator_android_background = 1;
        public static int LinePageIndicator_centered = 1;
        public static int LinePageIndicator_gapWidth = 2;
        public static int LinePageIndicator_lineWidth = 3;
        public static int LinePageIndicator_selectedColor = 4;
        public static int LinePageIndicator_strokeWidth = 5;
        public static int LinePageIndicator_unselectedColor = 6;
        public static int LinePageIndicator_android_background = 0;
        public static int UnderlinePageIndicator_fadeDelay = 1;
        public static int UnderlinePageIndicator_fadeLength = 2;
        public static int UnderlinePageIndicator_fades = 3;
        public static int UnderlinePageIndicator_selectedColor = 4;
        public static int UnderlinePageIndicator_android_background = 0;
        public static int TitlePageIndicator_clipPadding = 3;
        public static int TitlePageIndicator_footerColor = 4;
        public static int TitlePageIndicator_footerIndicatorHeight = 5;
        public static int TitlePageIndicator_footerIndicatorStyle = 6;
        public static int TitlePageIndicator_footerIndicatorUnderlinePadding = 7;
        public static int TitlePageIndicator_footerLineHeight = 8;
        public static int TitlePageIndicator_footerPadding = 9;
        public static int TitlePageIndicator_linePosition = 10;
        public static int TitlePageIndicator_selectedBold = 11;
        public static int TitlePageIndicator_selectedColor = 12;
        public static int TitlePageIndicator_titlePadding = 13;
        public static int TitlePageIndicator_topPadding = 14;
        public static int TitlePageIndicator_android_textSize = 0;
        public static int TitlePageIndicator_android_textColor = 1;
        public static int TitlePageIndicator_android_background = 2;
        public static int ViewPagerIndicator_vpiTabPageIndicatorStyle = 3;
        public static int ViewPagerIndicator_vpiTitlePageIndicatorStyle = 4;
        public static int ViewPagerIndicator_vpiCirclePageIndicatorStyle = 0;
        public static int ViewPagerIndicator_vpiIconPageIndicatorStyle = 1;
        public static int ViewPagerIndicator_vpiLinePageIndicatorStyle = 2;
        public static int ViewPagerIndicator_vpiUnderlinePageIndicatorStyle = 5;
        public static int Theme_circularImageViewStyle = 0;

        private styleable() {
        }
    }

    public static final class xml {
        public static int automotive_app_desc = 2131820544;
        public static int network_security_config = 2131820545;

        private xml() {
        }
    }

    private R() {
    }
}
