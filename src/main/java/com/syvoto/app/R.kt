/*
 * Maps resource names to fixed Int ids, split into three nested objects for strings, plurals and
 * drawables, each paired with a name list kept in id order. Ids come from disjoint ranges (strings
 * from 1, plurals from 5001, drawables from 9001), so one Int alone tells its kind and, by
 * subtracting the range start, its index in the matching list. Callers pass these constants where
 * an Int id is expected, as Reminders.show does with R.string.reminder_text and Context.getString.
 * The constants and the lists share no code, so every addition must touch both in the same
 * position.
 */
package com.syvoto.app

import kotlin.collections.listOf

/**
 * Holds only constants and immutable lists; being an object, its name lists are built once on
 * first access and shared by every caller.
 */
object R {

    /**
     * String ids run densely from 1 to 182 with no gaps, so the name of id n is stringNames[n -
     * 1]; for example reminder_text, id 117, sits at index 116.
     */
    object string {
        /**
         * The first id is 1, not 0, so zero never names a string here.
         */
        const val app_name = 1
        const val nav_home = 2
        const val nav_live_tab = 3
        const val nav_live = 4
        const val nav_movies = 5
        const val nav_series = 6
        const val nav_replay = 7
        const val nav_servers = 8
        const val nav_settings = 9
        const val back = 10
        const val refresh = 11
        const val add_playlist = 12
        const val delete_playlist = 13
        const val delete_confirm = 14
        const val delete = 15
        const val cancel = 16
        const val add = 17
        const val loading_channels = 18
        const val loading_movies = 19
        const val loading_series = 20
        const val loading_epg = 21
        const val error_fmt = 22
        const val playlist_fmt = 23
        const val no_playlist = 24
        const val expires_label = 25
        const val expires_unlimited = 26
        const val expired = 27
        const val search = 28
        const val recent = 29
        const val sort_number = 30
        const val sort_name = 31
        const val sort_name_desc = 32
        const val sort_rating = 33
        const val favorites = 34
        const val all = 35
        const val empty_section = 36
        const val fav_add = 37
        const val fav_remove = 38
        const val season_fmt = 39
        const val no_episodes = 40
        const val replay_empty = 41
        const val replay_no_programs = 42
        const val playlists = 43
        const val active = 44
        const val tab_m3u = 45
        const val playlist_name = 46
        const val url_port = 47
        const val url_m3u = 48
        const val username = 49
        const val password = 50
        const val now = 51
        const val next = 52
        const val prev_channel = 53
        const val next_channel = 54
        const val retry = 55
        const val language = 56
        const val lang_system = 57
        const val hidden_categories = 58
        const val hidden_hint = 59
        const val parental_control = 60
        const val locked_hint = 61
        const val pin_new = 62
        const val pin_confirm = 63
        const val pin_enter = 64
        const val pin_wrong = 65
        const val pin_mismatch = 66
        const val pin_change = 67
        const val subtitle_size = 68
        const val size_small = 69
        const val size_medium = 70
        const val size_large = 71
        const val size_xlarge = 72
        const val stream_format = 73
        const val format_default = 74
        const val format_hls = 75
        const val format_ts = 76
        const val format_hint = 77
        const val buffer_size = 78
        const val buffer_hint = 79
        const val clear_movies_history = 80
        const val clear_movies_confirm = 81
        const val clear_series_history = 82
        const val clear_series_confirm = 83
        const val clear_cache = 84
        const val clear_cache_confirm = 85
        const val clear_action = 86
        const val clear_done = 87
        const val play = 88
        const val restart = 89
        const val resume_at = 90
        const val resume_episode = 91
        const val continue_watching = 92
        const val director_fmt = 93
        const val cast_fmt = 94
        const val next_episode_in = 95
        /**
         * nav_guide and nav_guide_tab take 104 and 105, after the error ids, although the other
         * nav_ ids sit at 2 to 9; ids follow the order strings were added, not their grouping.
         */
        const val next_episode_now = 96
        const val reconnecting = 97
        const val error_network = 98
        const val error_denied = 99
        const val error_not_found = 100
        const val error_server = 101
        const val error_format = 102
        const val error_other = 103
        const val nav_guide = 104
        const val nav_guide_tab = 105
        const val guide_empty = 106
        const val guide_updating = 107
        const val watch = 108
        /**
         * Takes two format arguments in Reminders.show: the channel name first, then the programme
         * start time formatted as a short time.
         */
        const val watch_again = 109
        const val close = 110
        /**
         * error_expired is 111, outside the 98 to 103 run of the other error_ ids, so code
         * choosing error strings cannot treat them as one contiguous range.
         */
        const val error_expired = 111
        const val last_channel = 112
        const val reminder_set = 113
        const val reminder_remove = 114
        const val reminder_denied = 115
        const val reminder_channel = 116
        const val reminder_text = 117
        const val options = 118
        const val aspect_title = 119
        const val aspect_fit = 120
        const val aspect_fill = 121
        const val sleep_title = 122
        const val sleep_off = 123
        const val sleep_minutes = 124
        const val sleep_left = 125
        const val pip = 126
        const val gesture_volume = 127
        const val gesture_brightness = 128
        const val who_watching = 129
        const val add_profile = 130
        const val edit_profile = 131
        const val profile_name = 132
        const val profile_kids = 133
        const val profile_kids_hint = 134
        const val profile_need_pin = 135
        const val save = 136
        const val profiles = 137
        const val auto_refresh = 138
        const val refresh_daily = 139
        const val refresh_weekly = 140
        const val auto_refresh_hint = 141
        const val backup = 142
        const val backup_warning = 143
        const val backup_export = 144
        const val backup_import = 145
        const val backup_saved = 146
        const val backup_loaded = 147
        const val backup_failed = 148
        const val welcome_title = 149
        const val welcome_text = 150
        const val welcome_accept = 151
        const val privacy_policy = 152
        const val privacy_text = 153
        /**
         * option_on shares the same dense sequence; any gap left by a deleted string would break
         * the n - 1 rule for every id after it, so a deletion means renumbering both the later
         * constants and the list.
         */
        const val edit_playlist = 154
        const val save_playlist = 155
        const val category_order = 156
        const val order_hint = 157
        const val move_top = 158
        const val move_up = 159
        const val move_down = 160
        const val order_reset = 161
        const val option_on = 162
        const val continue_hint = 163
        const val cloud_title = 164
        const val cloud_hint = 165
        const val cloud_connecting = 166
        const val cloud_offline = 167
        const val cloud_device_id = 168
        const val cloud_device_key = 169
        const val cloud_refresh = 170
        const val cloud_new_key = 171
        const val cloud_new_key_confirm = 172
        const val all_playlists = 173
        const val playlists_hint = 174
        const val inactive = 175
        const val copy = 176
        const val copied = 177
        const val player_audio = 178
        const val player_subtitles = 179
        const val subtitles_off = 180
        const val player_volume = 181
        /**
         * The highest string id; a new string takes 183, and its name must be appended as the last
         * element of stringNames to keep the n - 1 index rule.
         */
        const val player_fullscreen = 182

    }

    /**
     * Plural ids start at 5001, far above the string range, so the two can grow without colliding
     * until strings reach 5001.
     */
    object plurals {
        /**
         * The only plural id, so pluralNames[id - 5001] is pluralNames[0], which is expires_days.
         */
        const val expires_days = 5001

    }

    /**
     * Drawable ids start at 9001 and run densely to 9010, so drawableNames[id - 9001] gives the
     * name; splash_logo at 9010 maps to index 9.
     */
    object drawable {
        const val ic_copy = 9001
        const val ic_launcher_background = 9002
        const val ic_launcher_foreground = 9003
        const val ic_nav_guide = 9004
        const val ic_nav_live = 9005
        const val ic_nav_movies = 9006
        const val ic_nav_replay = 9007
        const val ic_nav_series = 9008
        const val ic_nav_server = 9009
        /**
         * The last drawable id; the next one is 9011, appended at the end of drawableNames.
         */
        const val splash_logo = 9010

    }

    /**
     * Names in exactly the order of the string constants; the list has no link to those constants
     * beyond that order, so reordering, inserting or removing an entry shifts every later lookup
     * onto the wrong name.
     */
    val stringNames: List<String> = listOf(
        "app_name", "nav_home", "nav_live_tab", "nav_live", "nav_movies", "nav_series", "nav_replay", "nav_servers", "nav_settings", "back", "refresh", "add_playlist", "delete_playlist", "delete_confirm", "delete", "cancel", "add", "loading_channels", "loading_movies", "loading_series", "loading_epg", "error_fmt", "playlist_fmt", "no_playlist", "expires_label", "expires_unlimited", "expired", "search", "recent", "sort_number", "sort_name", "sort_name_desc", "sort_rating", "favorites", "all", "empty_section", "fav_add", "fav_remove", "season_fmt", "no_episodes", "replay_empty", "replay_no_programs", "playlists", "active", "tab_m3u", "playlist_name", "url_port", "url_m3u", "username", "password", "now", "next", "prev_channel", "next_channel", "retry", "language", "lang_system", "hidden_categories", "hidden_hint", "parental_control", "locked_hint", "pin_new", "pin_confirm", "pin_enter", "pin_wrong", "pin_mismatch", "pin_change", "subtitle_size", "size_small", "size_medium", "size_large", "size_xlarge", "stream_format", "format_default", "format_hls", "format_ts", "format_hint", "buffer_size", "buffer_hint", "clear_movies_history", "clear_movies_confirm", "clear_series_history", "clear_series_confirm", "clear_cache", "clear_cache_confirm", "clear_action", "clear_done", "play", "restart", "resume_at", "resume_episode", "continue_watching", "director_fmt", "cast_fmt", "next_episode_in", "next_episode_now", "reconnecting", "error_network", "error_denied", "error_not_found", "error_server", "error_format", "error_other", "nav_guide", "nav_guide_tab", "guide_empty", "guide_updating", "watch", "watch_again", "close", "error_expired", "last_channel", "reminder_set", "reminder_remove", "reminder_denied", "reminder_channel", "reminder_text", "options", "aspect_title", "aspect_fit", "aspect_fill", "sleep_title", "sleep_off", "sleep_minutes", "sleep_left", "pip", "gesture_volume", "gesture_brightness", "who_watching", "add_profile", "edit_profile", "profile_name", "profile_kids", "profile_kids_hint", "profile_need_pin", "save", "profiles", "auto_refresh", "refresh_daily", "refresh_weekly", "auto_refresh_hint", "backup", "backup_warning", "backup_export", "backup_import", "backup_saved", "backup_loaded", "backup_failed", "welcome_title", "welcome_text", "welcome_accept", "privacy_policy", "privacy_text", "edit_playlist", "save_playlist", "category_order", "order_hint", "move_top", "move_up", "move_down", "order_reset", "option_on", "continue_hint", "cloud_title", "cloud_hint", "cloud_connecting", "cloud_offline", "cloud_device_id", "cloud_device_key", "cloud_refresh", "cloud_new_key", "cloud_new_key_confirm", "all_playlists", "playlists_hint", "inactive", "copy", "copied", "player_audio", "player_subtitles", "subtitles_off", "player_volume", "player_fullscreen"
    )

    /**
     * One entry, matching the single constant in plurals.
     */
    val pluralNames: List<String> = listOf(
        "expires_days"
    )

    /**
     * Ten names for the ten drawable ids, in id order; the size must stay equal to the number of
     * drawable constants or the highest ids fall off the end.
     */
    val drawableNames: List<String> = listOf(
        "ic_copy", "ic_launcher_background", "ic_launcher_foreground", "ic_nav_guide", "ic_nav_live", "ic_nav_movies", "ic_nav_replay", "ic_nav_series", "ic_nav_server", "splash_logo"
    )
}
