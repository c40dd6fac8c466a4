package com.dm.dmplayer;

/**
 * Standard Android resource identifiers for the DMPlayer application.
 */
public final class R {
    private R() {
        // Private constructor to prevent instantiation
    }

    /**
     * Animation resource identifiers
     */
    public static final class anim {
        private anim() {
            // Private constructor to prevent instantiation
        }

        /** Fade in animation */
        public static int fade_in = 2130771996;

        /** Fade out animation */
        public static int fade_out = 2130771997;

        /** Slide down animation */
        public static int slide_down = 2130903067;

        /** Slide in from bottom animation */
        public static int slide_in_bottom = 2130772015;

        /** Slide in from right animation */
        public static int slide_in_right = 2130772016;

        /** Slide out to bottom animation */
        public static int slide_out_bottom = 2130772017;

        /** Slide out to right animation */
        public static int slide_out_right = 2130772018;

        /** Slide up animation */
        public static int slide_up = 2130772019;
    }

    /**
     * Animator XML resource identifiers
     */
    public static final class animator {
        private animator() {
            // Private constructor to prevent instantiation
        }

        /** Channel card focus animation */
        public static int channel_card_animator = 2130837504;

        /** Zoom animation */
        public static int zoom_animation = 2130837559;
    }

    /**
     * Attribute resource identifiers
     */
    public static final class attr {
        private attr() {
            // Private constructor to prevent instantiation
        }

        /** Represents a color value. */
        public static int strokeColor = 2130969755;

        /** Represents a dimension value. */
        public static int strokeWidth = 2130969756;
    }

    /**
     * Color resource identifiers
     */
    public static final class color {
        private color() {
            // Private constructor to prevent instantiation
        }

        /** Accent color used throughout the app */
        public static int accent = 2131099673;

        /** Blue accent color */
        public static int accent_blue = 2131099674;

        /** Main accent color */
        public static int accent_color = 2131099675;

        /** Primary background color */
        public static int background = 2131099680;

        /** Dark background color */
        public static int background_dark = 2131099681;

        /** Background gradient end color */
        public static int background_gradient_end = 2131099684;

        /** Background gradient start color */
        public static int background_gradient_start = 2131099685;

        /** Pure black color */
        public static int black = 2131099688;

        /** Black with 80% opacity */
        public static int black_80_percent = 2131099689;

        /** Black with 90% opacity */
        public static int black_90_percent = 2131099690;

        /** Channel card background color */
        public static int channel_card_background = 2131099703;

        /** Background for category chips */
        public static int chip_background_color = 2131099704;

        /** Text color for category chips */
        public static int chip_text_color = 2131099705;

        /** Secondary accent color */
        public static int colorAccent = 2131099706;

        /** Primary theme color */
        public static int colorPrimary = 2131099707;

        /** Dark variant of primary theme color */
        public static int colorPrimaryDark = 2131099708;

        /** Dark gray color */
        public static int dark_gray = 2131099709;

        /** Dark red color for selections */
        public static int dark_red = 2131099710;

        /** Default background color */
        public static int default_background = 2131099711;

        /** Default card background color */
        public static int default_card_background = 2131099712;

        /** Accent color for detail screens */
        public static int detail_accent = 2131099751;

        /** Background for detail screens */
        public static int detail_background = 2131099752;

        /** Text color for detail ratings */
        public static int detail_rating_text = 2131099753;

        /** Background for details screen */
        public static int details_background = 2131099754;

        /** Button text color in details screen */
        public static int details_button_text = 2131099755;

        /** Background for details screen buttons */
        public static int details_buttons_background = 2131099756;

        /** Background for description section in details */
        public static int details_description_background = 2131099757;

        /** Background for fastlane sections */
        public static int fastlane_background = 2131099772;

        /** Text color for filter options */
        public static int filter_text_normal = 2131099773;

        /** Text color for selected filter options */
        public static int filter_text_selected = 2131099774;

        /** Background for focused UI elements */
        public static int focused_background = 2131099775;

        /** Background for focused card elements */
        public static int focused_card_background = 2131099776;

        /** Background for guide sections */
        public static int guide_background = 2131099779;

        /** Background color for launcher icon */
        public static int ic_launcher_background = 2131099782;

        /** Light gray color */
        public static int light_gray = 2131099836;

        /** Light green color */
        public static int light_green = 2131099837;

        /** Medium gray color */
        public static int medium_gray = 2131100303;

        /** Default text color for channel items */
        public static int normal_channel_text = 2131100359;

        /** Primary app color */
        public static int primary = 2131100363;

        /** Primary variant purple color */
        public static int purple_500 = 2131100372;

        /** Dark variant purple color */
        public static int purple_700 = 2131100373;

        /** Color for bad rating indicator */
        public static int rating_bad = 2131100374;

        /** Color for good rating indicator */
        public static int rating_good = 2131100375;

        /** Color for medium rating indicator */
        public static int rating_medium = 2131100376;

        /** Pure red color */
        public static int red = 2131100377;

        /** Non-transparent color for search backgrounds */
        public static int search_opaque = 2131100380;

        /** Background for selected items */
        public static int selected_background = 2131100385;

        /** Background for selected card elements */
        public static int selected_card_background = 2131100386;

        /** Text color for selected channels */
        public static int selected_channel_text = 2131100387;

        /** Background color for source selection dialog */
        public static int source_dialog_background = 2131100388;

        /** Surface color, typically used for cards and menus */
        public static int surface = 2131100389;

        /** Dark version of surface color */
        public static int surface_dark = 2131100390;

        /** Teal accent color (200) */
        public static int teal_200 = 2131100397;

        /** Dark teal color (700) */
        public static int teal_700 = 2131100398;

        /** Primary text color */
        public static int text_primary = 2131100399;

        /** Primary text color for dark theme */
        public static int text_primary_dark = 2131100400;

        /** Primary text color for light theme */
        public static int text_primary_light = 2131100401;

        /** Secondary text color */
        public static int text_secondary = 2131100402;

        /** Secondary text color for dark theme */
        public static int text_secondary_dark = 2131100403;

        /** Secondary text color for light theme */
        public static int text_secondary_light = 2131100404;

        /** Tertiary text color */
        public static int text_tertiary = 2131100405;

        /** Pure white color */
        public static int white = 2131100408;
    }

    /**
     * Dimension resource identifiers
     */
    public static final class dimen {
        private dimen() {
            // Private constructor to prevent instantiation
        }

        /** Button spacing in category row */
        public static int category_button_spacing = 2131165269;

        /** Height of channel cards */
        public static int channel_card_height = 2131165270;

        /** Width of channel cards */
        public static int channel_card_width = 2131165271;

        /** Width of channel number display */
        public static int channel_number_width = 2131165272;

        /** Spacing between channel rows */
        public static int channel_row_spacing = 2131165273;

        /** Height of images in details screens */
        public static int details_image_height = 2131165331;

        /** Width of images in details screens */
        public static int details_image_width = 2131165332;

        /** Height of episodes list dialog */
        public static int episodes_dialog_height = 2131165335;

        /** Width of episodes list dialog */
        public static int episodes_dialog_width = 2131165336;

        /** Bottom padding for guide screen */
        public static int guide_bottom_padding = 2131165375;

        /** Spacing between channel info in guide */
        public static int guide_channel_info_spacing = 2131165376;

        /** Top padding for browse screens */
        public static int lb_browse_padding_top = 2131165424;

        /** Normal margin size (larger) */
        public static int margin_normal = 2131165919;

        /** Small margin size */
        public static int margin_small = 2131165920;

        /** Normal padding size (larger) */
        public static int padding_normal = 2131166168;

        /** Small padding size */
        public static int padding_small = 2131166169;

        /** Spacing between season cards */
        public static int season_card_spacing = 2131166174;

        /** Zoom factor for season cards */
        public static int season_zoom_factor = 2131166175;

        /** Top margin for TV detail description */
        public static int tv_detail_description_margin_top = 2131166184;

        /** Margin for TV detail overview */
        public static int tv_detail_overview_margin = 2131166185;

        /** Height of thumbnails in TV details */
        public static int tv_detail_thumb_height = 2131166186;

        /** Width of thumbnails in TV details */
        public static int tv_detail_thumb_width = 2131166187;

        /** Height of episode cards */
        public static int tv_episode_card_height = 2131166188;

        /** Width of episode cards */
        public static int tv_episode_card_width = 2131166189;

        /** Height of season cards */
        public static int tv_season_card_height = 2131166190;

        /** Width of season cards */
        public static int tv_season_card_width = 2131166191;
    }

    /**
     * Drawable resource identifiers
     */
    public static final class drawable {
        private drawable() {
            // Private constructor to prevent instantiation
        }

        /** App banner image */
        public static int app_banner = 2131230839;

        /** App icon */
        public static int app_icon_your_company = 2131230840;

        /** Background for badges */
        public static int badge_background = 2131230843;

        /** TV banner image */
        public static int banner_tv = 2131230844;

        /** Background for normal category buttons */
        public static int bg_category_normal = 2131230845;

        /** Background for selected category buttons */
        public static int bg_category_selected = 2131230846;

        /** Background for regular buttons */
        public static int button_background = 2131230855;

        /** Background for primary buttons */
        public static int button_primary_background = 2131230856;

        /** Background for secondary buttons */
        public static int button_secondary_background = 2131230857;

        /** Background for card elements */
        public static int card_background = 2131230858;

        /** Foreground for card elements */
        public static int card_foreground = 2131230859;

        /** Gradient overlay for cards */
        public static int card_gradient_overlay = 2131230860;

        /** Background for category tag display */
        public static int category_tag_background = 2131230861;

        /** State-specific background for channel cards */
        public static int channel_card_background_state = 2131230862;

        /** Background for focused channel cards */
        public static int channel_card_focused = 2131230863;

        /** Background for normal channel cards */
        public static int channel_card_normal = 2131230864;

        /** Background for channel items */
        public static int channel_item_background = 2131230865;

        /** Background for focused channel items */
        public static int channel_item_focused = 2131230866;

        /** Foreground for channel items */
        public static int channel_item_foreground = 2131230867;

        /** Background for normal channel items */
        public static int channel_item_normal = 2131230868;

        /** Background for selected channel items */
        public static int channel_item_selected = 2131230869;

        /** Background for channel number display */
        public static int channel_number_background = 2131230870;

        /** Circle background for channel numbers */
        public static int channel_number_circle = 2131230871;

        /** Background for circular buttons */
        public static int circle_button_background = 2131230872;

        /** Background for current program display */
        public static int current_program_background = 2131230873;

        /** Overlay for dark red selection highlighting */
        public static int dark_red_selection_overlay = 2131230874;

        /** Default background image */
        public static int default_background = 2131230875;

        /** Default channel icon */
        public static int default_channel_icon = 2131230876;

        /** Default background for live streams */
        public static int default_live_background = 2131230877;

        /** Default background for sports */
        public static int default_sports_background = 2131230878;

        /** Background gradient for details screens */
        public static int details_background_gradient = 2131230884;

        /** Full gradient overlay for details screens */
        public static int details_full_gradient_overlay = 2131230885;

        /** Gradient overlay for details screens */
        public static int details_gradient_overlay = 2131230886;

        /** Background for dialogs */
        public static int dialog_background = 2131230887;

        /** Background for text input fields */
        public static int edit_text_background = 2131230888;

        /** Background for EPG channel display */
        public static int epg_channel_background = 2131230889;

        /** Background for EPG program matches */
        public static int epg_match_background = 2131230890;

        /** Background for featured content cards */
        public static int featured_card_background = 2131230970;

        /** Gradient for featured content */
        public static int featured_gradient = 2131230971;

        /** Background for normal filter buttons */
        public static int filter_button_normal = 2131230972;

        /** Background for selected filter buttons */
        public static int filter_button_selected = 2131230973;

        /** Background for focus highlight */
        public static int focus_highlight = 2131230974;

        /** Zoom effect for focused elements */
        public static int focus_zoom_effect = 2131230975;

        /** Background for focused channels */
        public static int focused_channel_background = 2131230976;

        /** Background for bottom gradient overlay */
        public static int gradient_bottom = 2131230977;

        /** Background for gradient info display */
        public static int gradient_info_background = 2131230978;

        /** Background for top gradient overlay */
        public static int gradient_top = 2131230979;

        /** Background for grid items */
        public static int grid_item_background = 2131230980;

        /** Background for guide channels */
        public static int guide_channel_background = 2131230981;

        /** Background for guide headers */
        public static int guide_header_background = 2131230982;

        /** Background for guide programs */
        public static int guide_program_background = 2131230983;

        /** Home screen background */
        public static int home_background = 2131230984;

        /** Icon for audio track selection */
        public static int ic_audio_track = 2131230986;

        /** Back button icon */
        public static int ic_back = 2131230987;

        /** Movie badge icon */
        public static int ic_badge_movie = 2131230988;

        /** Sports badge icon */
        public static int ic_badge_sports = 2131230989;

        /** TV badge icon */
        public static int ic_badge_tv = 2131230990;

        /** Check circle icon */
        public static int ic_check_circle = 2131230991;

        /** Cursor icon */
        public static int ic_cursor = 2131230994;

        /** EmbedSU provider icon */
        public static int ic_embedsu = 2131230995;

        /** Forward icon */
        public static int ic_forward = 2131230996;

        /** Modern forward icon */
        public static int ic_forward_modern = 2131230997;

        /** Live indicator icon */
        public static int ic_live_indicator = 2131230999;

        /** MoviesAPI provider icon */
        public static int ic_moviesapi = 2131231003;

        /** Multi-view icon */
        public static int ic_multi_view = 2131231008;

        /** Next channel icon */
        public static int ic_next_channel = 2131231009;

        /** Pause icon */
        public static int ic_pause = 2131231010;

        /** Modern pause icon */
        public static int ic_pause_modern = 2131231011;

        /** Play icon */
        public static int ic_play = 2131231012;

        /** Play in circle icon */
        public static int ic_play_circle = 2131231013;

        /** Modern play icon */
        public static int ic_play_modern = 2131231014;

        /** Previous channel icon */
        public static int ic_previous_channel = 2131231015;

        /** Quality settings icon */
        public static int ic_quality = 2131231016;

        /** Refresh icon */
        public static int ic_refresh = 2131231017;

        /** Rewind icon */
        public static int ic_rewind = 2131231018;

        /** Modern rewind icon */
        public static int ic_rewind_modern = 2131231019;

        /** Settings icon */
        public static int ic_settings = 2131231021;

        /** Signal strength icon */
        public static int ic_signal_full = 2131231022;

        /** Subtitle icon */
        public static int ic_subtitle = 2131231023;

        /** SuperEmbed provider icon */
        public static int ic_superembed = 2131231024;

        /** TV text icon */
        public static int ic_tv_text = 2131231025;

        /** Video source icon */
        public static int ic_video_source = 2131231026;

        /** Default video source icon */
        public static int ic_video_source_default = 2131231027;

        /** VidFast provider icon */
        public static int ic_vidfast = 2131231028;

        /** VidLink provider icon */
        public static int ic_vidlink = 2131231029;

        /** VidSrc provider icon */
        public static int ic_vidsrc = 2131231030;

        /** VidSrc Dev provider icon */
        public static int ic_vidsrcdev = 2131231031;

        /** Live badge background */
        public static int live_badge_background = 2131231082;

        /** Background for live indicators */
        public static int live_indicator_background = 2131231083;

        /** Background for login buttons */
        public static int login_button_background = 2131231084;

        /** Highlight effect for login buttons */
        public static int login_button_highlight = 2131231085;

        /** Background for logos */
        public static int logo_background = 2131231086;

        /** Background for modal dialogs */
        public static int modal_background = 2131231108;

        /** Movie icon */
        public static int movie = 2131231109;

        /** Default channel background */
        public static int normal_channel_background = 2131231148;

        /** Placeholder image for channels */
        public static int placeholder_channel = 2131231161;

        /** Placeholder image for channel logos */
        public static int placeholder_channel_logo = 2131231162;

        /** Placeholder image for featured content */
        public static int placeholder_featured = 2131231163;

        /** Background for player control buttons */
        public static int player_control_button_background = 2131231164;

        /** Circular background for player control buttons */
        public static int player_control_button_circle_background = 2131231165;

        /** Background for primary action buttons */
        public static int primary_action_button = 2131231166;

        /** Background for program display */
        public static int program_background = 2131231167;

        /** Background for program info display */
        public static int program_info_background = 2131231168;

        /** Quality badge */
        public static int quality_badge = 2131231169;

        /** Background for ratings display */
        public static int rating_background = 2131231170;

        /** Generic rounded box background */
        public static int rounded_box_background = 2131231171;

        /** Background for rounded cards */
        public static int rounded_card_background = 2131231172;

        /** Background for rounded panels */
        public static int rounded_panel_background = 2131231173;

        /** Header for rounded panels */
        public static int rounded_panel_header = 2131231174;

        /** Background for search inputs */
        public static int search_input_background = 2131231175;

        /** Background for secondary action buttons */
        public static int secondary_action_button = 2131231176;

        /** Background for selected cards */
        public static int selected_card_background = 2131231177;

        /** Background for selected channels */
        public static int selected_channel_background = 2131231178;

        /** Background for settings items */
        public static int settings_item_background = 2131231179;

        /** Background for settings panels */
        public static int settings_panel_background = 2131231180;

        /** Background for source buttons */
        public static int source_button_background = 2131231181;

        /** Background for direct source buttons */
        public static int source_button_background_direct = 2131231182;

        /** Background for preferred source buttons */
        public static int source_button_background_preferred = 2131231183;

        /** Background for premium source buttons */
        public static int source_button_background_premium = 2131231184;

        /** Background for source items */
        public static int source_item_background = 2131231185;

        /** Background for track options */
        public static int track_option_background = 2131231189;

        /** Type badge */
        public static int type_badge = 2131231190;
    }

    /**
     * ID resource identifiers for views and other elements
     */
    public static final class id {
        private id() {
            // Private constructor to prevent instantiation
        }

        /** Advertisement overlay */
        public static int ad_overlay = 2131427409;

        /** Apply button */
        public static int apply_button = 2131427420;

        /** Back navigation button */
        public static int back_button = 2131427428;

        /** Body text in dialogs */
        public static int body = 2131427442;

        /** Bottom container */
        public static int bottom_container = 2131427444;

        /** Bottom control bar in player */
        public static int bottom_control_bar = 2131427445;

        /** Audio track selection button */
        public static int btn_audio_track = 2131427460;

        /** Forward button */
        public static int btn_forward = 2131427461;

        /** Multi-view button */
        public static int btn_multi_view = 2131427462;

        /** Next channel button */
        public static int btn_next_channel = 2131427463;

        /** Play/pause button */
        public static int btn_play_pause = 2131427464;

        /** Previous channel button */
        public static int btn_previous_channel = 2131427465;

        /** Quality selection button */
        public static int btn_quality = 2131427466;

        /** Rewind button */
        public static int btn_rewind = 2131427467;

        /** Settings button */
        public static int btn_settings = 2131427468;

        /** Subtitle selection button */
        public static int btn_subtitle = 2131427469;

        /** Watch latest button */
        public static int btn_watch_latest = 2131427470;

        /** Watchlist button */
        public static int btn_watchlist = 2131427471;

        /** Cancel button in dialogs */
        public static int cancel_button = 2131427478;

        /** Card image */
        public static int card_image = 2131427479;

        /** Card title */
        public static int card_title = 2131427480;

        /** Container for category display */
        public static int category_container = 2131427482;

        /** Tabs for category selection */
        public static int category_tabs = 2131427483;

        /** Channel category */
        public static int channel_category = 2131427492;

        /** Channel column in guide */
        public static int channel_column = 2131427493;

        /** Container for channel display */
        public static int channel_container = 2131427494;

        /** Channel layout container */
        public static int channel_layout = 2131427495;

        /** Channel list */
        public static int channel_list = 2131427496;

        /** Channel logo */
        public static int channel_logo = 2131427497;

        /** Channel name text view */
        public static int channel_name = 2131427498;

        /** Large channel name for focused channel */
        public static int channel_name_big = 2131427499;

        /** Channel name for normal backgrounds */
        public static int channel_name_text = 2131427500;

        /** Channel number display */
        public static int channel_number = 2131427501;

        /** Large channel number for focused channel */
        public static int channel_number_big = 2131427502;

        /** Channel program display */
        public static int channel_program = 2131427503;

        /** Program progress indicator */
        public static int channel_progress = 2131427504;

        /** Scrollable list of channels */
        public static int channel_scroll = 2131427505;

        /** Indicator for channel switching in progress */
        public static int channel_switch_indicator = 2131427506;

        /** Channel title text view */
        public static int channel_title = 2131427507;

        /** Time controls */
        public static int control_current_time = 2131427533;

        /** Indicator for current program progress */
        public static int current_indicator = 2131427543;

        /** Current show/program */
        public static int current_show = 2131427544;

        /** Date text view */
        public static int date_text = 2131427550;

        /** Container for details fragment */
        public static int details_fragment = 2131427565;

        /** Close button in dialogs */
        public static int dialog_close_button = 2131427577;

        /** Header in dialogs */
        public static int dialog_header = 2131427578;

        /** Subtitle in dialogs */
        public static int dialog_subtitle = 2131427579;

        /** Title in dialogs */
        public static int dialog_title = 2131427580;

        /** Download size text view */
        public static int downloadSizeText = 2131427588;

        /** Channel information in EPG */
        public static int epg_channel_info = 2131427611;

        /** Channel logo in EPG */
        public static int epg_channel_logo = 2131427612;

        /** Channel name in EPG */
        public static int epg_channel_name = 2131427613;

        /** Information text in EPG */
        public static int epg_info_text = 2131427614;

        /** List of EPG matches */
        public static int epg_matches_list = 2131427615;

        /** EPG name display */
        public static int epg_name = 2131427616;

        /** EPG program title */
        public static int epg_program_title = 2131427617;

        /** Search input in EPG wizard */
        public static int epg_search_input = 2131427618;

        /** Container for EPG wizard */
        public static int epg_wizard_container = 2131427619;

        /** Episode card display */
        public static int episode_card = 2131427620;

        /** Episode count display */
        public static int episode_count = 2131427621;

        /** Episode description in dialogs */
        public static int episode_description = 2131427622;

        /** Episode duration in dialogs */
        public static int episode_duration = 2131427623;

        /** Episode number in dialogs */
        public static int episode_number = 2131427624;

        /** Episode thumbnail in dialogs */
        public static int episode_thumbnail = 2131427625;

        /** Episode title in dialogs */
        public static int episode_title = 2131427626;

        /** Header for episodes list */
        public static int episodes_header = 2131427627;

        /** List of episodes */
        public static int episodes_list = 2131427628;

        /** RecyclerView for episodes */
        public static int episodes_recycler_view = 2131427629;

        /** Error message text view */
        public static int error_message = 2131427631;

        /** Error text view */
        public static int error_text = 2131427632;

        /** Error view container */
        public static int error_view = 2131427633;

        /** Indicator for event time */
        public static int event_time = 2131427634;

        /** Badge for featured content */
        public static int featured_badge = 2131427691;

        /** Featured content card */
        public static int featured_card = 2131427692;

        /** Description of featured content */
        public static int featured_description = 2131427693;

        /** Image for featured content */
        public static int featured_image = 2131427694;

        /** Rating for featured content */
        public static int featured_rating = 2131427695;

        /** Title for featured content */
        public static int featured_title = 2131427696;

        /** Text for filter options */
        public static int filter_text = 2131427701;

        /** Container for fragment */
        public static int fragment_container = 2131427715;

        /** Full EPG guide */
        public static int full_epg_guide = 2131427718;

        /** Full guide channels */
        public static int full_guide_channels = 2131427719;

        /** Full guide programs */
        public static int full_guide_programs = 2131427720;

        /** Full guide title */
        public static int full_guide_title = 2131427721;

        /** Gradient overlay */
        public static int gradient_overlay = 2131427727;

        /** Close button for guide */
        public static int guide_close_button = 2131427739;

        /** Help text in guide */
        public static int guide_help_text = 2131427740;

        /** Header title */
        public static int header_title = 2131427761;

        /** Instruction text */
        public static int instruction_text = 2131427783;

        /** Body description in details */
        public static int lb_details_description_body = 2131427808;

        /** Subtitle in details description */
        public static int lb_details_description_subtitle = 2131427809;

        /** Title in details description */
        public static int lb_details_description_title = 2131427810;

        /** Live badge display */
        public static int live_badge = 2131427834;

        /** Live indicator display */
        public static int live_indicator = 2131427835;

        /** Loading icon display */
        public static int loading_icon = 2131427836;

        /** Loading indicator */
        public static int loading_indicator = 2131427837;

        /** Loading percentage display */
        public static int loading_percent = 2131427838;

        /** Progress bar for loading */
        public static int loading_progress = 2131427839;

        /** Text for loading */
        public static int loading_text = 2131427840;

        /** Container for loading view */
        public static int loading_view = 2131427841;

        /** Login button */
        public static int login_button = 2131427842;

        /** Progress bar for login */
        public static int login_progress = 2131427843;

        /** Title for login screen */
        public static int login_title = 2131427844;

        /** Main browse fragment */
        public static int main_browse_fragment = 2131427849;

        /** Match score for EPG programs */
        public static int match_score = 2131427856;

        /** Matching live channel in EPG */
        public static int matching_live_channel = 2131427857;

        /** Container for mini guide */
        public static int mini_guide_container = 2131427894;

        /** RecyclerView for mini guide */
        public static int mini_guide_recycler = 2131427895;

        /** Container for multi-view */
        public static int multi_view_container = 2131427927;

        /** Main view in multi-view */
        public static int multi_view_main = 2131427928;

        /** First picture-in-picture in multi-view */
        public static int multi_view_pip_1 = 2131427929;

        /** Second picture-in-picture in multi-view */
        public static int multi_view_pip_2 = 2131427930;

        /** Third picture-in-picture in multi-view */
        public static int multi_view_pip_3 = 2131427931;

        /** Navigation hint text view */
        public static int navigation_hint = 2131427940;

        /** Next channel display */
        public static int next_channel = 2131427945;

        /** Next show information */
        public static int next_show = 2131427946;

        /** Up next information */
        public static int next_up = 2131427947;

        /** Now playing indicator */
        public static int now_playing = 2131427956;

        /** Password input field */
        public static int password_edit_text = 2131427973;

        /** Overlay for playback controls */
        public static int playback_controls_overlay = 2131427983;

        /** Main player view */
        public static int player_view = 2131427987;

        /** Previous channel display */
        public static int previous_channel = 2131427993;

        /** Description of current program */
        public static int program_description = 2131427994;

        /** Grid of programs */
        public static int program_grid = 2131427995;

        /** Icon for program */
        public static int program_icon = 2131427996;

        /** Information panel for program */
        public static int program_info_panel = 2131427997;

        /** Progress bar for program progress */
        public static int program_progress = 2131427998;

        /** Time display for program */
        public static int program_time = 2131427999;

        /** Title of current program */
        public static int program_title = 2131428000;

        /** Scrollable view for programs */
        public static int programs_scroll_view = 2131428001;

        /** Progress bar view */
        public static int progressBar = 2131428002;

        /** Progress percentage text */
        public static int progressPercentText = 2131428003;

        /** Progress text */
        public static int progressText = 2131428004;

        /** Progress bar */
        public static int progress_bar = 2131428005;

        /** Retry button in error views */
        public static int retry_button = 2131428011;

        /** Container for search fragment */
        public static int search_fragment = 2131428039;

        /** Season card display */
        public static int season_card = 2131428059;

        /** Season poster image */
        public static int season_poster = 2131428060;

        /** Season title display */
        public static int season_title = 2131428061;

        /** Count of seasons */
        public static int seasons_count = 2131428062;

        /** Header for seasons list */
        public static int seasons_header = 2131428063;

        /** RecyclerView for seasons */
        public static int seasons_recycler_view = 2131428064;

        /** Section title display */
        public static int section_title = 2131428066;

        /** Name of selected season */
        public static int selected_season_name = 2131428069;

        /** Indicator for channel selection */
        public static int selection_indicator = 2131428070;

        /** Server text */
        public static int server_text = 2131428074;

        /** Description in settings panel */
        public static int settings_description = 2131428075;

        /** Header in settings panel */
        public static int settings_header = 2131428076;

        /** RecyclerView for settings options */
        public static int settings_options_recycler = 2131428077;

        /** Settings panel container */
        public static int settings_panel = 2131428078;

        /** Title in settings panel */
        public static int settings_title = 2131428079;

        /** Container for video sources */
        public static int source_container = 2131428094;

        /** Count of available sources */
        public static int source_count_text = 2131428095;

        /** Description of source */
        public static int source_description = 2131428096;

        /** Logo of source */
        public static int source_logo = 2131428097;

        /** Name of source */
        public static int source_name = 2131428098;

        /** RecyclerView for sources */
        public static int sourcesRecyclerView = 2131428099;

        /** Grid of sources */
        public static int sources_grid = 2131428100;

        /** RecyclerView for sources */
        public static int sources_recycler_view = 2131428101;

        /** Status text */
        public static int statusText = 2131428122;

        /** Resolution of current video */
        public static int status_resolution = 2131428124;

        /** Signal strength indicator */
        public static int status_signal = 2131428125;

        /** Status text display */
        public static int status_text = 2131428126;

        /** Time of day display */
        public static int status_time = 2131428127;

        /** Subtitle text view */
        public static int subtitle = 2131428132;

        /** Time indicator bar */
        public static int time_bar = 2131428168;

        /** Container for time headers */
        public static int time_header_container = 2131428169;

        /** Headers for time display */
        public static int time_headers = 2131428170;

        /** Scrollable view for time */
        public static int time_scroll_view = 2131428171;

        /** Text for time display */
        public static int time_text = 2131428172;

        /** General title text view */
        public static int title = 2131428173;

        /** Title text for general display */
        public static int titleText = 2131428175;

        /** Title text view */
        public static int title_text = 2131428179;

        /** Toolbar */
        public static int toolbar = 2131428181;

        /** Top channel name display */
        public static int top_channel_name = 2131428184;

        /** Top control bar in player */
        public static int top_control_bar = 2131428185;

        /** Top status bar */
        public static int top_status_bar = 2131428186;

        /** Description of track option */
        public static int track_option_description = 2131428189;

        /** Title of track option */
        public static int track_option_title = 2131428190;

        /** Title of track panel */
        public static int track_panel_title = 2131428191;

        /** Icon for selected track */
        public static int track_selected_icon = 2131428192;

        /** Close button for track selection */
        public static int track_selection_close = 2131428193;

        /** List of track options */
        public static int track_selection_list = 2131428194;

        /** Panel for track selection */
        public static int track_selection_panel = 2131428195;

        /** Fragment for TV details */
        public static int tv_details_fragment = 2131428206;

        /** Root container for TV details */
        public static int tv_details_root = 2131428207;

        /** TV show description */
        public static int tv_show_description = 2131428208;

        /** Container for TV show details */
        public static int tv_show_details_container = 2131428209;

        /** TV show metadata */
        public static int tv_show_meta = 2131428210;

        /** TV show poster */
        public static int tv_show_poster = 2131428211;

        /** TV show title */
        public static int tv_show_title = 2131428212;

        /** Username input field */
        public static int username_edit_text = 2131428218;

        /** Fragment for video display */
        public static int video_fragment = 2131428221;

        /** Title of video */
        public static int video_title = 2131428224;

        /** Virtual cursor for TV interface */
        public static int virtual_cursor = 2131428231;

        /** WebView for external content */
        public static int web_view = 2131428234;

        /** Welcome text */
        public static int welcome_text = 2131428235;

        /** Button row in wizard */
        public static int wizard_buttons = 2131428241;

        /** Cancel button in wizard */
        public static int wizard_cancel = 2131428242;

        /** Channel list in wizard */
        public static int wizard_channel_list = 2131428243;

        /** Confirmation text in wizard */
        public static int wizard_confirmation_text = 2131428244;

        /** EPG matches in wizard */
        public static int wizard_epg_matches = 2131428245;

        /** View flipper for wizard */
        public static int wizard_flipper = 2131428246;

        /** Next button in wizard */
        public static int wizard_next = 2131428247;

        /** Previous button in wizard */
        public static int wizard_previous = 2131428248;

        /** Search button in wizard */
        public static int wizard_search_button = 2131428249;

        /** Search input in wizard */
        public static int wizard_search_input = 2131428250;

        /** Title of wizard */
        public static int wizard_title = 2131428251;
    }

    /**
     * Layout resource identifiers
     */
    public static final class layout {
        private layout() {
            // Private constructor to prevent instantiation
        }

        /** Activity for movie details */
        public static int activity_details = 2131623964;

        /** Activity for embedded player */
        public static int activity_embedded_player = 2131623965;

        /** Enhanced version of embedded player activity */
        public static int activity_embedded_player_enhanced = 2131623966;

        /** Simple version of embedded player activity */
        public static int activity_embedded_player_simple = 2131623967;

        /** Activity for live TV guide */
        public static int activity_live_tv_guide = 2131623968;

        /** Activity for live TV player */
        public static int activity_live_tv_player = 2131623969;

        /** Activity for login screen */
        public static int activity_login = 2131623970;

        /** Main activity */
        public static int activity_main = 2131623971;

        /** Activity for playback loading */
        public static int activity_playback_loading = 2131623972;

        /** Main activity for video playback */
        public static int activity_playback_video = 2131623973;

        /** Activity for search */
        public static int activity_search = 2131623974;

        /** Activity for simple source selection */
        public static int activity_simple_source = 2131623975;

        /** Activity for source selection */
        public static int activity_source_selection = 2131623976;

        /** Activity for sources list */
        public static int activity_sources = 2131623977;

        /** Activity for TV show details */
        public static int activity_tv_details = 2131623978;

        /** Activity for TV show details */
        public static int activity_tv_show_details = 2131623979;

        /** Activity for TV show details */
        public static int activity_tvshow_details = 2131623980;

        /** Activity for Videasy player */
        public static int activity_videasy_player = 2131623981;

        /** Generic video player activity */
        public static int activity_video_player = 2131623982;

        /** Layout for channel card with EPG info */
        public static int channel_card_epg_info = 2131623983;

        /** Layout for custom playback control */
        public static int custom_playback_control = 2131623985;

        /** Dialog for channel selection */
        public static int dialog_channel_selection = 2131624001;

        /** Dialog for download progress */
        public static int dialog_download_progress = 2131624002;

        /** Dialog for EPG mapping */
        public static int dialog_epg_mapping = 2131624003;

        /** Dialog for episodes list */
        public static int dialog_episodes_list = 2131624004;

        /** Dialog for source selection */
        public static int dialog_source_selection = 2131624005;

        /** Fragment for live TV browse */
        public static int fragment_live_tv_browse = 2131624016;

        /** Fragment for live TV guide */
        public static int fragment_live_tv_guide = 2131624017;

        /** Content for live TV guide */
        public static int fragment_live_tv_guide_content = 2131624018;

        /** Fragment for TV show details */
        public static int fragment_tvshow_details = 2131624019;

        /** Guide channel item */
        public static int guide_channel_item = 2131624020;

        /** Guide program item */
        public static int guide_program_item = 2131624021;

        /** Button for category selection */
        public static int item_category_button = 2131624022;

        /** Chip for category selection */
        public static int item_category_chip = 2131624023;

        /** Channel item */
        public static int item_channel = 2131624024;

        /** Card for channel display */
        public static int item_channel_card = 2131624025;

        /** Header for channel sections */
        public static int item_channel_section_header = 2131624026;

        /** EPG channel item */
        public static int item_epg_channel = 2131624027;

        /** EPG match item */
        public static int item_epg_match = 2131624028;

        /** EPG program item */
        public static int item_epg_program = 2131624029;

        /** Episode item */
        public static int item_episode = 2131624030;

        /** Featured content item */
        public static int item_featured = 2131624031;

        /** Filter button item */
        public static int item_filter_button = 2131624032;

        /** Header item */
        public static int item_header = 2131624033;

        /** Live TV channel item */
        public static int item_live_tv_channel = 2131624034;

        /** Season item */
        public static int item_season = 2131624035;

        /** Settings option item */
        public static int item_settings_option = 2131624036;

        /** Source item */
        public static int item_source = 2131624037;

        /** Sports channel item */
        public static int item_sports_channel = 2131624038;

        /** Time header item */
        public static int item_time_header = 2131624039;

        /** Track option item */
        public static int item_track_option = 2131624040;

        /** TV channel item */
        public static int item_tv_channel = 2131624041;

        /** Description for TV details */
        public static int lb_details_description = 2131624050;

        /** Layout for TV detail screens */
        public static int modern_tv_details_layout = 2131624120;

        /** View for sports card */
        public static int sports_card_view = 2131624171;

        /** Layout for TV guide */
        public static int tv_guide_layout = 2131624173;

        /** Custom TV player controls */
        public static int tv_player_control_view = 2131624174;

        /** TV show details description */
        public static int tv_show_details_description = 2131624175;
    }

    /**
     * Mipmap resource identifiers
     */
    public static final class mipmap {
        private mipmap() {
            // Private constructor to prevent instantiation
        }

        /** App launcher icon */
        public static int ic_launcher = 2131755008;

        /** App launcher icon with round shape */
        public static int ic_launcher_round = 2131755009;

        /** App logo */
        public static int logo = 2131755010;
    }

    /**
     * String resource identifiers
     */
    public static final class string {
        private string() {
            // Private constructor to prevent instantiation
        }

        /** Settings action */
        public static int action_settings = 2131951643;

        /** Add to favorites */
        public static int add_to_favorites = 2131951644;

        /** Add to watchlist */
        public static int add_to_watchlist = 2131951645;

        /** Added to watchlist confirmation */
        public static int added_to_watchlist = 2131951646;

        /** Airing today category */
        public static int airing_today = 2131951647;

        /** App name */
        public static int app_name = 2131951649;

        /** Audio language */
        public static int audio_language = 2131951651;

        /** Auto quality option */
        public static int auto_quality = 2131951652;

        /** Available sources */
        public static int available_sources = 2131951653;

        /** Back button */
        public static int back = 2131951654;

        /** Buffering message */
        public static int buffering = 2131951661;

        /** Buy option 1 */
        public static int buy_1 = 2131951662;

        /** Buy option 2 */
        public static int buy_2 = 2131951663;

        /** Cancel button */
        public static int cancel = 2131951664;

        /** Cast button */
        public static int cast = 2131951665;

        /** Close button */
        public static int close = 2131951670;

        /** Confirm password field */
        public static int confirm_password = 2131951671;

        /** Connection timeout message */
        public static int connection_timeout = 2131951672;

        /** Continue watching section */
        public static int continue_watching = 2131951673;

        /** Create account button */
        public static int create_account = 2131951674;

        /** Delete action */
        public static int delete = 2131951675;

        /** Details section */
        public static int details = 2131951676;

        /** Dismiss error button */
        public static int dismiss_error = 2131951677;

        /** Download action */
        public static int download = 2131951678;

        /** Edit action */
        public static int edit = 2131951679;

        /** Email field */
        public static int email = 2131951680;

        /** Episodes section */
        public static int episodes = 2131951681;

        /** Empty fields error */
        public static int error_empty_fields = 2131951683;

        /** Fragment error message */
        public static int error_fragment_message = 2131951684;

        /** Invalid credentials error */
        public static int error_invalid_credentials = 2131951686;

        /** General error occurred message */
        public static int error_occurred = 2131951687;

        /** Error playing video message */
        public static int error_playing_video = 2131951688;

        /** Exit fullscreen button */
        public static int exit_fullscreen = 2131951689;

        /** Fast forward button */
        public static int fast_forward = 2131951746;

        /** Filter action */
        public static int filter = 2131951747;

        /** Finding sources message */
        public static int finding_sources = 2131951748;

        /** Forgot password link */
        public static int forgot_password = 2131951749;

        /** Fullscreen button */
        public static int fullscreen = 2131951750;

        /** Hello world placeholder text */
        public static int hello_world = 2131951751;

        /** High quality option */
        public static int high_quality = 2131951753;

        /** Live TV section */
        public static int live_tv = 2131951794;

        /** Loading message */
        public static int loading = 2131951795;

        /** Loading episodes message */
        public static int loading_episodes = 2131951796;

        /** Loading seasons message */
        public static int loading_seasons = 2131951797;

        /** Loading sources message */
        public static int loading_sources = 2131951798;

        /** Login button or action */
        public static int login = 2131951799;

        /** Low quality option */
        public static int low_quality = 2131951800;

        /** Medium quality option */
        public static int medium_quality = 2131951834;

        /** Downloads menu item */
        public static int menu_downloads = 2131951835;

        /** Home menu item */
        public static int menu_home = 2131951836;

        /** Movies menu item */
        public static int menu_movies = 2131951837;

        /** Settings menu item */
        public static int menu_settings = 2131951838;

        /** TV Shows menu item */
        public static int menu_tv_shows = 2131951839;

        /** Movie category */
        public static int movie = 2131951840;

        /** Mute button */
        public static int mute = 2131951903;

        /** Navigation drawer close */
        public static int navigation_drawer_close = 2131951904;

        /** Navigation drawer open */
        public static int navigation_drawer_open = 2131951905;

        /** Network error message */
        public static int network_error = 2131951906;

        /** Next button */
        public static int next = 2131951907;

        /** No option */
        public static int no = 2131951908;

        /** No episodes found message */
        public static int no_episodes_found = 2131951909;

        /** No internet connection message */
        public static int no_internet_connection = 2131951910;

        /** No results found message */
        public static int no_results_found = 2131951911;

        /** No seasons found message */
        public static int no_seasons_found = 2131951912;

        /** No sources available message */
        public static int no_sources_available = 2131951913;

        /** None option */
        public static int none = 2131951914;

        /** Now playing indicator */
        public static int now_playing = 2131951915;

        /** OK button */
        public static int ok = 2131951916;

        /** On the air category */
        public static int on_the_air = 2131951917;

        /** Overview section */
        public static int overview = 2131951919;

        /** Password field */
        public static int password = 2131951920;

        /** Pause button */
        public static int pause = 2131951926;

        /** Paused state message */
        public static int paused = 2131951927;

        /** Play button */
        public static int play = 2131951928;

        /** Play/pause button */
        public static int play_pause = 2131951929;

        /** Playback speed option */
        public static int playback_speed = 2131951930;

        /** Playing state message */
        public static int playing = 2131951931;

        /** Popular category */
        public static int popular = 2131951932;

        /** Press back to exit message */
        public static int press_back_to_exit = 2131951933;

        /** Previous button */
        public static int previous = 2131951934;

        /** Recently added category */
        public static int recently_added = 2131951935;

        /** Recommended category */
        public static int recommended = 2131951936;

        /** Register button/action */
        public static int register = 2131951937;

        /** Related movies section */
        public static int related_movies = 2131951938;

        /** Remove from favorites action */
        public static int remove_from_favorites = 2131951939;

        /** Remove from watchlist action */
        public static int remove_from_watchlist = 2131951940;

        /** Removed from watchlist confirmation */
        public static int removed_from_watchlist = 2131951941;

        /** Rent option 1 */
        public static int rent_1 = 2131951942;

        /** Rent option 2 */
        public static int rent_2 = 2131951943;

        /** Retry button */
        public static int retry = 2131951944;

        /** Rewind button */
        public static int rewind = 2131951945;

        /** Save button/action */
        public static int save = 2131951946;

        /** Search button/action */
        public static int search = 2131951947;

        /** Search hint text */
        public static int search_hint = 2131951948;

        /** Seasons section */
        public static int seasons = 2131951953;

        /** Select source action */
        public static int select_source = 2131951954;

        /** Server error message */
        public static int server_error = 2131951955;

        /** Share action */
        public static int share = 2131951956;

        /** Sign in button/action */
        public static int sign_in = 2131951959;

        /** Similar title */
        public static int similar = 2131951960;

        /** Skip next action */
        public static int skip_next = 2131951961;

        /** Skip previous action */
        public static int skip_previous = 2131951962;

        /** Sort button/action */
        public static int sort = 2131951963;

        /** Source description */
        public static int source_description = 2131951964;

        /** Source error message */
        public static int source_error = 2131951965;

        /** Source logo description */
        public static int source_logo = 2131951966;

        /** Source name */
        public static int source_name = 2131951967;

        /** Sources found message */
        public static int sources_found = 2131951968;

        /** Subtitle language */
        public static int subtitle_language = 2131951970;

        /** Subtitles option */
        public static int subtitles = 2131951971;

        /** Tap source to play message */
        public static int tap_source_to_play = 2131951972;

        /** Activity title */
        public static int title_activity_main = 2131951973;

        /** Top rated category */
        public static int top_rated = 2131951974;

        /** Trending category */
        public static int trending = 2131951975;

        /** Try again button */
        public static int try_again = 2131951976;

        /** Unknown status */
        public static int unknown = 2131951977;

        /** Unmute button */
        public static int unmute = 2131951978;

        /** Upcoming category */
        public static int upcoming = 2131951979;

        /** Username field */
        public static int username = 2131951980;

        /** Video ended message */
        public static int video_ended = 2131951981;

        /** Video player title */
        public static int video_player = 2131951982;

        /** Video quality option */
        public static int video_quality = 2131951983;

        /** Video title */
        public static int video_title = 2131951984;

        /** Volume down action */
        public static int volume_down = 2131951985;

        /** Volume up action */
        public static int volume_up = 2131951986;

        /** Watch latest option */
        public static int watch_latest = 2131951987;

        /** Watch now button/action */
        public static int watch_now = 2131951988;

        /** Watch trailer option 1 */
        public static int watch_trailer_1 = 2131951989;

        /** Watch trailer option 2 */
        public static int watch_trailer_2 = 2131951990;

        /** Watchlist section */
        public static int watchlist = 2131951991;

        /** Yes option */
        public static int yes = 2131951992;
    }

    /**
     * Style resource identifiers
     */
    public static final class style {
        private style() {
            // Private constructor to prevent instantiation
        }

        /** Main app theme */
        public static int AppTheme = 2132017161;

        /** Style for buttons */
        public static int ButtonStyle = 2132017434;

        /** Style for card elements */
        public static int CardStyle = 2132017435;

        /** Style for full-width dialogs */
        public static int FullWidthDialog = 2132017471;

        /** Main TV theme */
        public static int TVTheme = 2132017576;

        /** DMPLAYER app theme */
        public static int Theme_DMPLAYER = 2132017748;

        /** DMPLAYER fullscreen theme */
        public static int Theme_DMPLAYER_FullScreen = 2132017749;

        /** DMPLAYER theme without action bar */
        public static int Theme_DMPLAYER_NoActionBar = 2132017750;

        /** Translucent dialog theme */
        public static int Theme_Dialog_Translucent = 2132017757;

        /** DMPlayer dialog theme */
        public static int Theme_DmPlayer_Dialog = 2132017758;

        /** Main video player theme */
        public static int VideoPlayerTheme = 2132017955;
    }

    /**
     * Styleable attributes
     */
    public static final class styleable {
        private styleable() {
            // Private constructor to prevent instantiation
        }

        /** Minimum height of the card */
        public static int CardView_android_minHeight = 1;

        /** Minimum width of the card */
        public static int CardView_android_minWidth = 0;

        /** Background color of the card */
        public static int CardView_cardBackgroundColor = 2;

        /** Corner radius of the card */
        public static int CardView_cardCornerRadius = 3;

        /** Elevation of the card (shadow) */
        public static int CardView_cardElevation = 4;

        /** Maximum elevation of the card */
        public static int CardView_cardMaxElevation = 5;

        /** Whether to prevent corner overlap for cards */
        public static int CardView_cardPreventCornerOverlap = 6;

        /** Whether to use compatibility padding */
        public static int CardView_cardUseCompatPadding = 7;

        /** Content padding around all sides of the content */
        public static int CardView_contentPadding = 8;

        /** Bottom content padding */
        public static int CardView_contentPaddingBottom = 9;

        /** Left content padding */
        public static int CardView_contentPaddingLeft = 10;

        /** Right content padding */
        public static int CardView_contentPaddingRight = 11;

        /** Top content padding */
        public static int CardView_contentPaddingTop = 12;

        /** Stroke (border) color of the card */
        public static int CardView_strokeColor = 13;

        /** Stroke (border) width of the card */
        public static int CardView_strokeWidth = 14;

        /** Attributes for CardView */
        public static int[] CardView = { 16843071, 16843072, 2130968741, 2130968742, 2130968743, 2130968746,
                2130968747, 2130968749, 2130968891, 2130968892, 2130968894, 2130968895, 2130968897, 2130969755,
                2130969756 };
    }

    /**
     * XML resource identifiers
     */
    public static final class xml {
        private xml() {
            // Private constructor to prevent instantiation
        }

        /** Backup rules for app data */
        public static int backup_rules = 2132213760;

        /** Data extraction rules for app */
        public static int data_extraction_rules = 2132213761;

        /** File paths for FileProvider */
        public static int file_paths = 2132213762;

        /** Network security configuration */
        public static int network_security_config = 2132213763;
    }
}
