package com.example.printerconfigure;

public final class R {
    private R() {
    }

    public static final class color {
        public static int background = 2131034141;
        public static int black = 2131034146;
        public static int blue_500 = 2131034147;
        public static int blue_700 = 2131034148;
        public static int card_background = 2131034159;
        public static int color_blue = 2131034164;
        public static int divider = 2131034207;
        public static int light_grey = 2131034214;
        public static int primary = 2131034871;
        public static int primary_dark = 2131034872;
        public static int purple_200 = 2131034881;
        public static int purple_500 = 2131034882;
        public static int purple_700 = 2131034883;
        public static int signal_medium = 2131034890;
        public static int signal_strong = 2131034891;
        public static int signal_weak = 2131034892;
        public static int teal_200 = 2131034899;
        public static int teal_700 = 2131034900;
        public static int text_primary = 2131034901;
        public static int text_secondary = 2131034902;
        public static int white = 2131034905;

        private color() {
        }
    }

    public static final class drawable {
        public static int button_background = 2131165314;
        public static int circle_background_inner = 2131165315;
        public static int circle_background_outer = 2131165316;
        public static int circle_white_bg = 2131165317;
        public static int edittext_bottom_border = 2131165323;
        public static int gradient_blue = 2131165324;
        public static int ic_arrow_back = 2131165325;
        public static int ic_arrow_forward = 2131165327;
        public static int ic_ble = 2131165328;
        public static int ic_failure = 2131165337;
        public static int ic_ip = 2131165338;
        public static int ic_launcher_background = 2131165340;
        public static int ic_launcher_foreground = 2131165341;
        public static int ic_search = 2131165349;
        public static int ic_signal_wifi = 2131165351;
        public static int ic_stop = 2131165352;
        public static int ic_success = 2131165353;
        public static int ic_wifi = 2131165354;
        public static int ic_wifi_signal = 2131165355;
        public static int printer2_background = 2131165429;
        public static int rounded_corner = 2131165430;
        public static int wave_shape = 2131165434;

        private drawable() {
        }
    }

    public static final class id {
        public static int ble_config_button = 2131230815;
        public static int ble_icon = 2131230816;
        public static int ble_tips = 2131230817;
        public static int btn_ip_config = 2131230825;
        public static int btn_wifi_config = 2131230824;
        public static int button_next = 2131230826;
        public static int cloud_config_button = 2131230848;
        public static int container_wifi = 2131230854;
        public static int device_address = 2131230879;
        public static int device_info_text = 2131230880;
        public static int device_mac_text = 2131230881;
        public static int device_name = 2131230882;
        public static int device_rssi = 2131230883;
        public static int device_services = 2131230884;
        public static int devices_recycler_view = 2131230885;
        public static int edit_password = 2131230908;
        public static int edit_ssid = 2131230910;
        public static int et_dns = 2131230919;
        public static int et_gateway = 2131230920;
        public static int et_ip = 2131230921;
        public static int et_netmask = 2131230922;
        public static int et_password = 2131230923;
        public static int et_ssid = 2131230924;
        public static int logo_image = 2131230987;
        public static int main = 2131230989;
        public static int network_status_text = 2131231056;
        public static int network_status_title = 2131231057;
        public static int next_button = 2131231061;
        public static int password_input_layout = 2131231096;
        public static int progress_bar = 2131231106;
        public static int rb_dhcp = 2131231111;
        public static int rb_static = 2131231112;
        public static int result_icon = 2131231115;
        public static int result_text = 2131231116;
        public static int result_title = 2131231117;
        public static int rg_ip_mode = 2131231119;
        public static int scan_button = 2131231130;
        public static int signal_icon = 2131231156;
        public static int ssid_input_layout = 2131231177;
        public static int status_text = 2131231185;
        public static int tips = 2131231222;
        public static int title = 2131231223;
        public static int title_text = 2131231226;
        public static int title_text2 = 2131231227;
        public static int wifi_icon = 2131231259;
        public static int wifi_name = 2131231260;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_bluetooth_search = 2131427356;
        public static int activity_config_device = 2131427357;
        public static int activity_index_page = 2131427358;
        public static int activity_index_page2 = 2131427359;
        public static int activity_input_wifi = 2131427360;
        public static int activity_result = 2131427361;
        public static int activity_sw_blesettings = 2131427362;
        public static int dialog_ip_config = 2131427379;
        public static int dialog_wifi_config = 2131427380;
        public static int item_ble_device = 2131427383;
        public static int item_wifi = 2131427384;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int app2 = 2131558400;
        public static int ble = 2131558401;
        public static int ic_launcher = 2131558402;
        public static int ic_launcher_round = 2131558403;
        public static int ic_print_black_24dp = 2131558404;
        public static int img = 2131558405;
        public static int logo = 2131558406;
        public static int printer = 2131558407;
        public static int printer2 = 2131558408;
        public static int printer2_foreground = 2131558409;
        public static int printer2_round = 2131558410;
        public static int printer3 = 2131558411;
        public static int printer5 = 2131558412;
        public static int printer6 = 2131558413;
        public static int printer7 = 2131558414;
        public static int printer_configure = 2131558415;

        private mipmap() {
        }
    }

    public static final class string {
        public static int CloudBox = 2131689472;
        public static int alert_message_device_no_response = 2131689500;
        public static int alert_title = 2131689501;
        public static int all_characteristics_not_found = 2131689502;
        public static int app_logo_desc = 2131689504;
        public static int app_name = 2131689505;
        public static int ble_device_search_title = 2131689507;
        public static int ble_not_supported = 2131689508;
        public static int ble_scan_failed = 2131689509;
        public static int ble_scanner_init_failed = 2131689510;
        public static int ble_scanner_unavailable = 2131689511;
        public static int ble_scanning = 2131689512;
        public static int bluetooth = 2131689513;
        public static int bluetooth_connect_permission_required = 2131689514;
        public static int bluetooth_not_enabled = 2131689515;
        public static int bluetooth_not_enabled_text = 2131689516;
        public static int bluetooth_not_supported = 2131689517;
        public static int bluetooth_permission_missing = 2131689518;
        public static int bluetooth_scanner_unavailable = 2131689519;
        public static int btn_ip_config = 2131689526;
        public static int btn_wifi_config = 2131689527;
        public static int cancel = 2131689535;
        public static int cellular = 2131689536;
        public static int characteristic_check_passed = 2131689540;
        public static int check_wifi_info = 2131689541;
        public static int configuration_successful = 2131689543;
        public static int connected = 2131689544;
        public static int connected_device_info = 2131689545;
        public static int connecting_device = 2131689546;
        public static int connecting_device2 = 2131689547;
        public static int connection_disconnected = 2131689548;
        public static int connection_failed = 2131689549;
        public static int connection_failed2 = 2131689550;
        public static int connection_success = 2131689551;
        public static int connection_success2 = 2131689552;
        public static int connection_timeout = 2131689553;
        public static int connection_timeout2 = 2131689554;
        public static int connection_type = 2131689555;
        public static int create_json_failed = 2131689556;
        public static int device_configuration_success = 2131689557;
        public static int device_connected_success = 2131689558;
        public static int device_connecting_router_retry = 2131689559;
        public static int device_info_title = 2131689560;
        public static int device_not_connected_or_communication_characteristic_not_found = 2131689561;
        public static int device_response_timeout = 2131689562;
        public static int devices_found = 2131689563;
        public static int dns = 2131689564;
        public static int dns_label = 2131689565;
        public static int dynamic_ip = 2131689566;
        public static int enable_bluetooth_first = 2131689567;
        public static int enable_bluetooth_prompt = 2131689568;
        public static int enable_bluetooth_toast = 2131689569;
        public static int enabling_wifi = 2131689570;
        public static int error_characteristic_not_found = 2131689572;
        public static int error_characteristic_not_readable = 2131689573;
        public static int error_connection_timeout = 2131689574;
        public static int error_disconnected = 2131689575;
        public static int error_gatt_connection_refused = 2131689576;
        public static int error_missing_bluetooth_permission = 2131689578;
        public static int error_not_connected_or_no_characteristic = 2131689579;
        public static int error_read_failed = 2131689580;
        public static int error_read_request_failed = 2131689581;
        public static int error_service_discovery_failed = 2131689582;
        public static int error_service_not_found = 2131689583;
        public static int error_write_failed = 2131689584;
        public static int error_write_request_failed = 2131689585;
        public static int ethernet = 2131689586;
        public static int exit_application = 2131689587;
        public static int failed_to_get_device_object = 2131689591;
        public static int gateway = 2131689592;
        public static int gateway_label = 2131689593;
        public static int internet_available = 2131689596;
        public static int invalid_device_address = 2131689597;
        public static int ip_address = 2131689598;
        public static int ip_address_label = 2131689599;
        public static int ip_config_header = 2131689600;
        public static int ip_config_info = 2131689601;
        public static int ip_config_title = 2131689602;
        public static int ip_mode = 2131689603;
        public static int ip_mode_label = 2131689604;
        public static int location_permission_required = 2131689606;
        public static int location_permission_required_text = 2131689607;
        public static int location_permission_required_toast = 2131689608;
        public static int network_status = 2131689709;
        public static int network_status_title = 2131689710;
        public static int networking_method = 2131689711;
        public static int next_step = 2131689712;
        public static int no_ble_devices_found = 2131689713;
        public static int not_configured = 2131689714;
        public static int not_connected = 2131689715;
        public static int not_found_characteristic = 2131689716;
        public static int not_found_notify_characteristic = 2131689717;
        public static int not_found_write_characteristic = 2131689718;
        public static int packet_send_failed = 2131689719;
        public static int parse_status_failed = 2131689720;
        public static int password_hint = 2131689721;
        public static int please_grant_bluetooth_permission = 2131689727;
        public static int please_input_info = 2131689728;
        public static int preparing_connection = 2131689729;
        public static int preparing_scan_ble = 2131689730;
        public static int printer_logo_desc = 2131689731;
        public static int printer_logo_desc2 = 2131689732;
        public static int prompt_complete_ip_config = 2131689733;
        public static int prompt_enter_ssid = 2131689734;
        public static int prompt_valid_ip_required = 2131689735;
        public static int read_status_failed = 2131689736;
        public static int ready_to_scan = 2131689737;
        public static int sample_device_info = 2131689738;
        public static int sample_network_status = 2131689739;
        public static int scan_complete = 2131689740;
        public static int scan_failed_error_code = 2131689741;
        public static int scan_failed_with_code = 2131689742;
        public static int scanning_ble_devices = 2131689743;
        public static int scanning_wifi = 2131689744;
        public static int searching_ble_device = 2131689747;
        public static int send = 2131689750;
        public static int send_config_failed = 2131689751;
        public static int send_config_success = 2131689752;
        public static int send_failed = 2131689753;
        public static int sending_config_info = 2131689754;
        public static int sending_configuration = 2131689755;
        public static int service_discovery_failed = 2131689756;
        public static int service_discovery_start_failed = 2131689757;
        public static int services_label = 2131689758;
        public static int set_characteristic_failed = 2131689759;
        public static int signal_strength = 2131689762;
        public static int static_ip = 2131689763;
        public static int subnet_mask = 2131689765;
        public static int subnet_mask_label = 2131689766;
        public static int target_device_not_found = 2131689767;
        public static int target_service_not_found = 2131689768;
        public static int tip_message = 2131689769;
        public static int title_activity_ble_search = 2131689770;
        public static int title_activity_ble_settings = 2131689771;
        public static int unknown_device = 2131689772;
        public static int unknown_device2 = 2131689773;
        public static int unknown_status = 2131689774;
        public static int unknown_status_code = 2131689775;
        public static int unsupported_characteristic = 2131689776;
        public static int wifi = 2131689777;
        public static int wifi_config_title = 2131689778;
        public static int wifi_hint = 2131689779;
        public static int wifi_info = 2131689780;
        public static int wifi_name = 2131689781;
        public static int wifi_password_optional = 2131689782;
        public static int write_failed = 2131689783;

        private string() {
        }
    }

    public static final class style {
        public static int CircleImageViewStyle = 2131755298;
        public static int ConfigButtonStyle = 2131755299;
        public static int Theme_PrinterConfigure = 2131755638;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;

        private xml() {
        }
    }
}
