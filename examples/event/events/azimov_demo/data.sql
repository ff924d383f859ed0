-- Example event azimov_demo. "{server_root}" is replaced by the stand-in server with http://127.0.0.1:PORT/.
INSERT INTO info (serial, db_version, key, value) VALUES (1, 1, 'version', '1');

-- Settings (settings_kv: key, value, default_value)
INSERT INTO settings_kv (key, value) VALUES ('INFO_event_name', 'Azimov Demo Conference');
INSERT INTO settings_kv (key, value) VALUES ('INFO_gps_lat', '38.7223');
INSERT INTO settings_kv (key, value) VALUES ('INFO_gps_long', '-9.1393');
INSERT INTO settings_kv (key, value) VALUES ('CONFIG_Default_timezone', 'Europe/Lisbon');
INSERT INTO settings_kv (key, value) VALUES ('CONFIG_matches_enabled', '1');
INSERT INTO settings_kv (key, value) VALUES ('CONFIG_enable_event_search', '1');
INSERT INTO settings_kv (key, value) VALUES ('CONFIG_enable_index_search', '1');
INSERT INTO settings_kv (key, value) VALUES ('CONFIG_enable_venue_search', '1');
INSERT INTO settings_kv (key, value) VALUES ('CONFIG_favorite_sync_on_click', '1');
INSERT INTO settings_kv (key, value) VALUES ('CONFIG_feedback_enable_auto_sync', '1');
INSERT INTO settings_kv (key, value) VALUES ('CONFIG_actions_enabled', '1');
INSERT INTO settings_kv (key, value) VALUES ('AUTH_elrozo_api_key', 'azimovdemo');
INSERT INTO settings_kv (key, value) VALUES ('CONFIG_fav_tabs', '[{"tab_name": "Sessions", "sql_table": "event", "style": "meeting"}, {"tab_name": "Speakers", "sql_table": "event_type"}, {"tab_name": "Attendees", "sql_table": "attendee"}, {"tab_name": "Notes", "style": "note"}]');
INSERT INTO settings_kv (key, value) VALUES ('SEMANTICS_title_schedule', 'Schedule');
INSERT INTO settings_kv (key, value) VALUES ('CONFIG_filter_screen_filter_categories', '1');
INSERT INTO settings_kv (key, value) VALUES ('INFO_livexp_gallery_clubzone_city', '{server_root}api.php?method=rss_stories&cid=azimov&pid=azimov_demo&version=1.0&type=default');
INSERT INTO settings_kv (key, value) VALUES ('CONFIG_photo_upload_image_url', '{server_root}event/%@/%@/live/%@/');
INSERT INTO settings_kv (key, value) VALUES ('CONFIG_photo_frame_creator_frame_titles', '["Frame 1", "Frame 2"]');
INSERT INTO settings_kv (key, value) VALUES ('API_url_database_content', '{server_root}api.php');
INSERT INTO settings_kv (key, value) VALUES ('API_url_live_authenticate', '{server_root}v1/live/authenticate/');
INSERT INTO settings_kv (key, value) VALUES ('API_url_live_add-identity', '{server_root}v1/live/add-identity/');
INSERT INTO settings_kv (key, value) VALUES ('API_url_live_logout', '{server_root}v1/live/logout');
INSERT INTO settings_kv (key, value) VALUES ('API_url_favorite_sync', '{server_root}v1/favorite/sync/');
INSERT INTO settings_kv (key, value) VALUES ('API_url_note_sync', '{server_root}v1/note/sync/');
INSERT INTO settings_kv (key, value) VALUES ('API_url_feedback_sync', '{server_root}v2/feedback/sync/');
INSERT INTO settings_kv (key, value) VALUES ('API_url_message_sync', '{server_root}v1/message/sync/');
INSERT INTO settings_kv (key, value) VALUES ('API_url_message_email', '{server_root}v1/message/email/');
INSERT INTO settings_kv (key, value) VALUES ('API_url_stream_sync', '{server_root}v1/stream/sync/');
INSERT INTO settings_kv (key, value) VALUES ('API_url_poll_sync', '{server_root}v1/poll/sync/');
INSERT INTO settings_kv (key, value) VALUES ('API_url_radar_join', '{server_root}v1/radar/join/');
INSERT INTO settings_kv (key, value) VALUES ('API_url_radar_leave', '{server_root}v1/radar/leave/');
INSERT INTO settings_kv (key, value) VALUES ('API_url_radar_details', '{server_root}v1/radar/details/');
INSERT INTO settings_kv (key, value) VALUES ('API_session_live_info_url', '{server_root}v1/session/info');
INSERT INTO settings_kv (key, value) VALUES ('API_url_profile_matches', '{server_root}v1/profile/matches/');
INSERT INTO settings_kv (key, value) VALUES ('API_url_friend_share', '{server_root}v1/friend/share/');
INSERT INTO settings_kv (key, value) VALUES ('API_attendee_data_extensions_url', '{server_root}v1/profile/get-data/?profile_user_id=');
INSERT INTO settings_kv (key, value) VALUES ('API_url_profile_update', '{server_root}v1/profile/update/');
INSERT INTO settings_kv (key, value) VALUES ('API_url_attendee-list_get-updates', '{server_root}v1/attendee-list/get-updates/');
INSERT INTO settings_kv (key, value) VALUES ('API_url_lead_sync', '{server_root}v1/lead/sync/');
INSERT INTO settings_kv (key, value) VALUES ('API_url_action_get_sections', '{server_root}v1/action/get-sections');
INSERT INTO settings_kv (key, value) VALUES ('API_url_action_get_rank', '{server_root}v1/action/get-rank');
INSERT INTO settings_kv (key, value) VALUES ('API_url_action_leaderboard', '{server_root}v1/action/leaderboard');
INSERT INTO settings_kv (key, value) VALUES ('API_url_action_add_actions', '{server_root}v1/action/add-actions');
INSERT INTO settings_kv (key, value) VALUES ('API_user_registered_sessions_url', '{server_root}v1/user/registered-sessions/');
INSERT INTO settings_kv (key, value) VALUES ('API_user_event_context_url', '{server_root}v1/user/event-context/');

-- Screen titles (the action bar title of each menu row's screen)
INSERT INTO screen (serial, path, title) VALUES (1, '/schedule', 'Schedule');
INSERT INTO screen (serial, path, title) VALUES (2, '/indexes', 'Speakers');
INSERT INTO screen (serial, path, title) VALUES (3, '/venues', 'Venues');
INSERT INTO screen (serial, path, title) VALUES (4, '/map', 'Map');
INSERT INTO screen (serial, path, title) VALUES (5, '/attendees', 'Attendees');
INSERT INTO screen (serial, path, title) VALUES (6, '/favorites', 'Favourites');
INSERT INTO screen (serial, path, title) VALUES (7, '/notes', 'Notes');
INSERT INTO screen (serial, path, title) VALUES (8, '/inbox', 'Inbox');
INSERT INTO screen (serial, path, title) VALUES (9, '/gallery_livexp', 'Live gallery');
INSERT INTO screen (serial, path, title) VALUES (10, '/quizzes', 'Quizzes');
INSERT INTO screen (serial, path, title) VALUES (11, '/game', 'Game');
INSERT INTO screen (serial, path, title) VALUES (12, '/about', 'About');
INSERT INTO screen (serial, path, title) VALUES (13, '/settings', 'Settings');
INSERT INTO screen (path, title) VALUES ('/quiz', 'Quiz');
INSERT INTO screen (path, title) VALUES ('/search', 'Search');

-- Action tiles (/action_links): a section with two tiles, the second a sub group holding a third
INSERT INTO action_link_section (serial, name, sort_order) VALUES (1, 'Discover', 1);
INSERT INTO action_link (serial, title, type, value, section_ref, parent_ref, sort_order) VALUES (1, 'About the event', 'aboutus', NULL, 1, NULL, 1);
INSERT INTO action_link (serial, title, type, value, section_ref, parent_ref, sort_order) VALUES (2, 'More', 'subgroup', NULL, 1, NULL, 2);
INSERT INTO action_link (serial, title, type, value, section_ref, parent_ref, sort_order) VALUES (3, 'App settings', 'app_preferences', NULL, NULL, 2, 1);
-- a tile listing the documents (data extensions of key 'documents', by group)
INSERT INTO action_link (serial, title, type, value, section_ref, parent_ref, sort_order) VALUES (31, 'Documents', 'data_extension', 'documents', 1, NULL, 3);
INSERT INTO data_extensions (serial_ref, table_name, key, value, title, grouping, sort_order) VALUES (1, 'e', 'documents', '{"name": "Programme.pdf", "id": "1", "size": "1024", "url": "{server_root}programme.pdf"}', 'Programme', 'Programme', 1);
INSERT INTO data_extensions (serial_ref, table_name, key, value, title, grouping, sort_order) VALUES (3, 'e', 'documents', '{"name": "Compiler notes.pdf", "id": "2", "size": "2048", "url": "{server_root}compiler-notes.pdf"}', 'Workshop notes', 'Workshops', 2);

-- Side menu
INSERT INTO navigation_section (serial, name, pinned, device, sort_order) VALUES (1, 'Event', 0, 'android', 1);
INSERT INTO navigation_section (serial, name, pinned, device, sort_order) VALUES (2, 'Networking', 0, 'android', 2);
INSERT INTO navigation_section (serial, name, pinned, device, sort_order) VALUES (3, 'More', 0, 'android', 3);
INSERT INTO navigation (serial, title, icon, classname, options, device, sort_order, navigation_section_ref, link_url) VALUES (1, 'Schedule', 'ic_schedule', 'Schedule_Pager', '{}', 'all', 1, 1, '/schedule');
INSERT INTO navigation (serial, title, icon, classname, options, device, sort_order, navigation_section_ref, link_url) VALUES (2, 'Speakers', 'ic_speakers', 'IndexList', '{}', 'all', 2, 1, '/indexes');
INSERT INTO navigation (serial, title, icon, classname, options, device, sort_order, navigation_section_ref, link_url) VALUES (3, 'Venues', 'ic_venues', 'VenueList', '{}', 'all', 3, 1, '/venues');
INSERT INTO navigation (serial, title, icon, classname, options, device, sort_order, navigation_section_ref, link_url) VALUES (4, 'Map', 'ic_map', 'Places_GMap_Activity', '{}', 'all', 4, 1, '/map');
INSERT INTO navigation (serial, title, icon, classname, options, device, sort_order, navigation_section_ref, link_url) VALUES (5, 'Attendees', 'ic_attendees', 'AttendeeList_Activity', '{}', 'all', 1, 2, '/attendees');
INSERT INTO navigation (serial, title, icon, classname, options, device, sort_order, navigation_section_ref, link_url) VALUES (6, 'Favourites', 'ic_favorites', 'Favorites_Activity', '{}', 'all', 2, 2, '/favorites');
INSERT INTO navigation (serial, title, icon, classname, options, device, sort_order, navigation_section_ref, link_url) VALUES (7, 'Notes', 'ic_notes', 'Notes_Activity', '{}', 'all', 3, 2, '/notes');
INSERT INTO navigation (serial, title, icon, classname, options, device, sort_order, navigation_section_ref, link_url) VALUES (8, 'Inbox', 'ic_inbox', 'DirectMessageInbox', '{}', 'all', 4, 2, '/inbox');
INSERT INTO navigation (serial, title, icon, classname, options, device, sort_order, navigation_section_ref, link_url) VALUES (9, 'Live gallery', 'ic_gallery', 'GalleryPreview_Activity', '{}', 'all', 1, 3, '/gallery_livexp');
INSERT INTO navigation (serial, title, icon, classname, options, device, sort_order, navigation_section_ref, link_url) VALUES (10, 'Quizzes', 'ic_quiz', 'QuizzesList_Activity', '{}', 'all', 2, 3, '/quizzes');
INSERT INTO navigation (serial, title, icon, classname, options, device, sort_order, navigation_section_ref, link_url) VALUES (11, 'Game', 'ic_game', 'Game', '{}', 'all', 3, 3, '/game');
INSERT INTO navigation (serial, title, icon, classname, options, device, sort_order, navigation_section_ref, link_url) VALUES (12, 'About', 'ic_about', 'About_Activity', '{}', 'all', 4, 3, '/about');
INSERT INTO navigation (serial, title, icon, classname, options, device, sort_order, navigation_section_ref, link_url) VALUES (13, 'Settings', 'ic_settings', 'Settings_Activity', '{}', 'all', 5, 3, '/settings');

-- Venues
INSERT INTO venue (serial, original_serial, name, name_index, subtitle, address_street, gps_lat, gps_long, show_whatson, sort_order) VALUES (1, 501, 'Main Hall', 'M', 'Ground floor', 'Rua do Congresso 1', 38.7223, -9.1393, 1, 1);
INSERT INTO venue (serial, original_serial, name, name_index, subtitle, address_street, gps_lat, gps_long, show_whatson, sort_order) VALUES (2, 502, 'Room Tejo', 'R', 'First floor', 'Rua do Congresso 1', 38.7225, -9.1390, 1, 2);
INSERT INTO venue (serial, original_serial, name, name_index, subtitle, address_street, gps_lat, gps_long, show_whatson, sort_order) VALUES (3, 503, 'Garden Terrace', 'G', 'Outdoors', 'Rua do Congresso 1', 38.7220, -9.1398, 1, 3);
INSERT INTO venue_category (serial, name, sort_order) VALUES (1, 'Indoors', 1);
UPDATE venue SET venue_category_ref = 1 WHERE serial IN (1, 2);
INSERT INTO venue_venue_category_links (venue, venue_category) VALUES (1, 1);
INSERT INTO venue_venue_category_links (venue, venue_category) VALUES (2, 1);

-- Categories
INSERT INTO event_category (serial, name, background_color, text_color, top_category, show_in_filters, show_in_list, show_on_detail, sort_order) VALUES (1, 'Keynotes', '#1E88E5', '#FFFFFF', 1, 1, 1, 1, 1);
INSERT INTO event_category (serial, name, background_color, text_color, top_category, show_in_filters, show_in_list, show_on_detail, sort_order) VALUES (2, 'Workshops', '#43A047', '#FFFFFF', 1, 1, 1, 1, 2);
INSERT INTO event_category (serial, name, background_color, text_color, top_category, show_in_filters, show_in_list, show_on_detail, sort_order) VALUES (3, 'Social', '#FB8C00', '#FFFFFF', 1, 1, 1, 1, 3);
INSERT INTO event_type_category (serial, name, section, sort_order) VALUES (1, 'Speakers', 'S', 1);

-- Speakers (event_type)
INSERT INTO event_type (serial, original_serial, name, name_index, name_last, subtitle, description, event_type_category_ref, sort_order) VALUES (1, 301, 'Grace Hopper', 'H', 'Hopper', 'Compilers', 'Pioneer of machine-independent programming languages.', 1, 1);
INSERT INTO event_type (serial, original_serial, name, name_index, name_last, subtitle, description, event_type_category_ref, sort_order) VALUES (2, 302, 'Alan Turing', 'T', 'Turing', 'Computability', 'Founder of theoretical computer science.', 1, 2);
INSERT INTO event_type (serial, original_serial, name, name_index, name_last, subtitle, description, event_type_category_ref, sort_order) VALUES (3, 303, 'Katherine Johnson', 'J', 'Johnson', 'Orbital mechanics', 'Calculated the trajectories of early space flights.', 1, 3);
INSERT INTO event_type_event_type_category_links (event_type, event_type_category) VALUES (1, 1);
INSERT INTO event_type_event_type_category_links (event_type, event_type_category) VALUES (2, 1);
INSERT INTO event_type_event_type_category_links (event_type, event_type_category) VALUES (3, 1);

-- Sessions (event); times are UTC
INSERT INTO event (serial, original_serial, name, name_index, subtitle, description, time_start, time_stop, venue, event_type, show_whatson, sort_order) VALUES (1, 101, 'Opening keynote', 'O', 'Welcome to Azimov Demo', 'The programme of the three days.', '2027-03-15 09:00:00', '2027-03-15 10:00:00', 1, 1, 1, 1);
INSERT INTO event (serial, original_serial, name, name_index, subtitle, description, time_start, time_stop, venue, event_type, show_whatson, sort_order) VALUES (2, 102, 'Machines that think', 'M', 'Talk', 'Can machines think, and how would we know?', '2027-03-15 10:30:00', '2027-03-15 11:30:00', 1, 2, 1, 2);
INSERT INTO event (serial, original_serial, name, name_index, subtitle, description, time_start, time_stop, venue, event_type, show_whatson, sort_order) VALUES (3, 103, 'Compiler workshop', 'C', 'Workshop', 'Write a small compiler in an afternoon.', '2027-03-15 14:00:00', '2027-03-15 17:00:00', 2, 1, 1, 3);
INSERT INTO event (serial, original_serial, name, name_index, subtitle, description, time_start, time_stop, venue, event_type, show_whatson, sort_order) VALUES (4, 104, 'Trajectories by hand', 'T', 'Workshop', 'Orbital mechanics with pencil and paper.', '2027-03-16 09:30:00', '2027-03-16 12:00:00', 2, 3, 1, 4);
INSERT INTO event (serial, original_serial, name, name_index, subtitle, description, time_start, time_stop, venue, show_whatson, sort_order) VALUES (5, 105, 'Sunset reception', 'S', 'Social', 'Drinks on the terrace.', '2027-03-16 18:00:00', '2027-03-16 20:00:00', 3, 1, 5);
INSERT INTO event_event_category_links (event, event_category) VALUES (1, 1);
INSERT INTO event_event_category_links (event, event_category) VALUES (2, 1);
INSERT INTO event_event_category_links (event, event_category) VALUES (3, 2);
INSERT INTO event_event_category_links (event, event_category) VALUES (4, 2);
INSERT INTO event_event_category_links (event, event_category) VALUES (5, 3);
INSERT INTO event_event_type_links (event, event_type) VALUES (1, 1);
INSERT INTO event_event_type_links (event, event_type) VALUES (2, 2);
INSERT INTO event_event_type_links (event, event_type) VALUES (3, 1);
INSERT INTO event_event_type_links (event, event_type) VALUES (4, 3);

-- Interest tags of the attendees (serials of users.json)
INSERT INTO tag (serial, name, tag, bonus) VALUES (1, 'Compilers', 'compilers', 0);
INSERT INTO tag (serial, name, tag, bonus) VALUES (2, 'Space flight', 'space flight', 0);
INSERT INTO attendee_tag_links (attendee, tag) VALUES (1, 1);
INSERT INTO attendee_tag_links (attendee, tag) VALUES (2, 1);
INSERT INTO attendee_tag_links (attendee, tag) VALUES (2, 2);

-- Map
INSERT INTO map_region (serial, name, subtitle, gps_lat, gps_long, zoom_level, min_zoom, max_zoom, show_main_map, sort_order) VALUES (1, 'Congress centre', 'Lisbon', 38.7223, -9.1393, 17, 14, 19, 1, 1);
INSERT INTO venue_map_region_links (venue, map_region) VALUES (1, 1);
INSERT INTO venue_map_region_links (venue, map_region) VALUES (2, 1);
INSERT INTO venue_map_region_links (venue, map_region) VALUES (3, 1);

-- About page
INSERT INTO page (serial, name, content) VALUES (1, 'About', '<p>Azimov Demo Conference, 15-17 March 2027, Lisbon.</p>');
INSERT INTO settings_kv (key, value) VALUES ('INFO_info_text', 'Azimov Demo Conference: three days of talks and workshops on the pioneers of computing.');
INSERT INTO settings_kv (key, value) VALUES ('INFO_info_feedback_email', 'feedback@azimov-demo.example.org');
INSERT INTO settings_kv (key, value) VALUES ('INFO_info_feedback_subject', 'Feedback on the {:INFO_event_name:} app');

-- Share texts of the details screens ({:field:} of the object, {:key:} of the settings)
INSERT INTO settings_kv (key, value) VALUES ('SEMANTICS_detail_event_email_msg_subject', '{:name:} at {:INFO_event_name:}');
INSERT INTO settings_kv (key, value) VALUES ('SEMANTICS_detail_event_email_msg_body', '{:name:}: {:description:}');
INSERT INTO settings_kv (key, value) VALUES ('SEMANTICS_detail_index_email_msg_subject', '{:name:} at {:INFO_event_name:}');
INSERT INTO settings_kv (key, value) VALUES ('SEMANTICS_detail_index_email_msg_body', '{:name:}: {:description:}');

-- Quiz
INSERT INTO quiz (serial, name, description, show_answer, display_score_before_submit, score_message, submission_button, submission_button_title, submission_fields, submission_url, submit_number_times, sort_order) VALUES (1, 'Computing history', 'Three questions on the pioneers.', 1, 0, '{"0-50": "Read up on the pioneers!", "51-100": "A true historian!"}', 1, 'Submit', 'name,email', '{server_root}v1/quiz/submit/', 1, 1);
INSERT INTO quiz_question (serial, quiz_ref, name, answer_explanation, sort_order) VALUES (1, 1, 'Who wrote the first compiler?', 'Grace Hopper wrote A-0 in 1952.', 1);
INSERT INTO quiz_question (serial, quiz_ref, name, answer_explanation, sort_order) VALUES (2, 1, 'Who proposed the imitation game?', 'Alan Turing, in 1950.', 2);
INSERT INTO quiz_answer (serial, quiz_question_ref, name, correct, sort_order) VALUES (1, 1, 'Grace Hopper', 1, 1);
INSERT INTO quiz_answer (serial, quiz_question_ref, name, correct, sort_order) VALUES (2, 1, 'Alan Turing', 0, 2);
INSERT INTO quiz_answer (serial, quiz_question_ref, name, correct, sort_order) VALUES (3, 2, 'Alan Turing', 1, 1);
INSERT INTO quiz_answer (serial, quiz_question_ref, name, correct, sort_order) VALUES (4, 2, 'Katherine Johnson', 0, 2);

-- Session live: the talk's hashtag for its Twitter wall
UPDATE event SET hashtag = '#MachinesThink' WHERE serial = 2;
-- Session feedback: one question set (a required yes/no, a free text), asked on the sessions' pages
INSERT INTO feedback_question (serial, title, type, required) VALUES (1, 'Would you recommend this talk?', 'yesno', 1);
INSERT INTO feedback_question (serial, title, type, hint, required) VALUES (2, 'What should the speaker cover next time?', 'description', 'Your suggestion', 0);
INSERT INTO feedback_set (set_id, feedback_question_ref, sort_order) VALUES (1, 1, 1);
INSERT INTO feedback_set (set_id, feedback_question_ref, sort_order) VALUES (1, 2, 2);
-- Session pages: the feedback form, the session live rows, and the talk's web page, e-mail and phone
INSERT INTO details_display (serial, type, style, header_title, data_extension_key, options, sort_order) VALUES (40, 'e', 'feedback', 'Feedback', NULL, '{"feedback_set": 1}', 5);
INSERT INTO details_display (serial, type, style, header_title, sort_order) VALUES (41, 'e', 'session_live_stream', 'Live questions', 6);
INSERT INTO details_display (serial, type, style, header_title, sort_order) VALUES (42, 'e', 'session_live_polls', 'Live polls', 7);
INSERT INTO details_display (serial, type, style, header_title, sort_order) VALUES (43, 'e', 'session_live_twitter', 'Twitter wall', 8);
INSERT INTO details_display (serial, type, style, header_title, sort_order) VALUES (44, 'e', 'session_live_radar', 'Who''s here', 9);
INSERT INTO details_display (serial, type, style, header_title, data_extension_key, sort_order) VALUES (45, 'e', 'action_web', 'Links', 'website', 10);
INSERT INTO details_display (serial, type, style, header_title, data_extension_key, sort_order) VALUES (46, 'e', 'action_email', NULL, 'email', 11);
INSERT INTO details_display (serial, type, style, header_title, data_extension_key, sort_order) VALUES (47, 'e', 'action_phone', NULL, 'phone', 12);
INSERT INTO data_extensions (serial_ref, table_name, key, value, title, sort_order) VALUES (2, 'e', 'website', 'https://machines-that-think.example.org/', 'Talk page', 1);
INSERT INTO data_extensions (serial_ref, table_name, key, value, sort_order) VALUES (2, 'e', 'email', 'turing@example.org', 1);
INSERT INTO data_extensions (serial_ref, table_name, key, value, sort_order) VALUES (2, 'e', 'phone', '+351210000000', 1);
-- Lead capture: badges read "code^name^company"
INSERT INTO settings_kv (key, value) VALUES ('CONFIG_lead_barcode_config', '{"delimiter":"^","keys":["badge_code_clear","name","company"]}');
INSERT INTO settings_kv (key, value) VALUES ('CONFIG_lead_gen_details_met_on_format', 'MMM d, yyyy h:mm a');
-- attendees found by the MD5 of their badge code, or by their registration code (attendee data of users.json)
INSERT INTO settings_kv (key, value) VALUES ('CONFIG_attendee_badge_code_dx_key', 'badge_code');
INSERT INTO settings_kv (key, value) VALUES ('CONFIG_attendee_registration_code_dx_key', 'registration_code');
-- a lead's page and edit page (details_display type 'lg')
INSERT INTO details_display (serial, type, style, editable, sort_order) VALUES (31, 'lg', 'header', 1, 1);
INSERT INTO details_display (serial, type, style, header_title, data_extension_key, editable, sort_order) VALUES (32, 'lg', 'single_line', 'Company', 'company', 1, 2);
INSERT INTO details_display (serial, type, style, header_title, data_extension_key, editable, sort_order) VALUES (33, 'lg', 'action_email', 'Email', 'email', 1, 3);

-- Beacons (Gimbal): place/beacon names carry the major; footfall uploads to the stand-in
INSERT INTO settings_kv (key, value) VALUES ('CONFIG_beacon_all_enable', '1');
INSERT INTO settings_kv (key, value) VALUES ('AUTH_gimbal_api_key', 'demo-gimbal-key');
INSERT INTO settings_kv (key, value) VALUES ('CONFIG_indoor_footfall_tracking_enabled', '1');
INSERT INTO settings_kv (key, value) VALUES ('CONFIG_indoor_footfall_track_url', '{server_root}indoor/track');
INSERT INTO beacon_device (serial, major, name) VALUES (1, '1001', 'Main Hall door');
INSERT INTO beacon_device (serial, major, name) VALUES (2, '1002', 'Room Tejo door');
INSERT INTO beacon_action (serial, message, deep_link_url, fallback_message, background_mode, in_range, on_arrival, on_departure, linger_seconds, track_footfall) VALUES (1, 'Welcome to the Main Hall', 'azimov://guide/venue?serial=1&lat=38.7223&lng=-9.1393&level=0', '{:beacon_active_count:} more rooms near you', 1, 1, 1, 0, 0, 1);
INSERT INTO beacon_action (serial, message, deep_link_url, fallback_message, background_mode, in_range, on_arrival, on_departure, linger_seconds, track_footfall) VALUES (2, 'Workshops are on in Room Tejo', 'azimov://guide/venue?serial=2&lat=38.7225&lng=-9.1390&level=1', '{:beacon_active_count:} more rooms near you', 1, 1, 1, 0, 0, 0);
INSERT INTO beacon_device_beacon_action_links (beacon_device, beacon_action) VALUES (1, 1);
INSERT INTO beacon_device_beacon_action_links (beacon_device, beacon_action) VALUES (2, 2);
-- Details screens (details_display.type = the object's details_display_type)
UPDATE event SET details_display_type = 'e';
UPDATE event_type SET details_display_type = 'et_speaker';
UPDATE venue SET details_display_type = 'v';
INSERT INTO details_display (serial, type, style, header_title, data_extension_key, sort_order) VALUES (1, 'e', 'header', NULL, NULL, 1);
INSERT INTO details_display (serial, type, style, header_title, data_extension_key, sort_order) VALUES (2, 'e', 'multiline_text', 'About', 'abstract', 2);
INSERT INTO details_display (serial, type, style, header_title, data_extension_key, sort_order) VALUES (3, 'e', 'add_reminder', 'Reminder', NULL, 3);
INSERT INTO details_display (serial, type, style, header_title, data_extension_key, sort_order) VALUES (4, 'e', 'participants', 'Speakers', NULL, 4);
INSERT INTO details_display (serial, type, style, header_title, data_extension_key, sort_order) VALUES (5, 'et_speaker', 'header', NULL, NULL, 1);
INSERT INTO details_display (serial, type, style, header_title, data_extension_key, sort_order) VALUES (6, 'et_speaker', 'multiline_text', 'Biography', 'bio', 2);
INSERT INTO details_display (serial, type, style, header_title, data_extension_key, sort_order) VALUES (7, 'v', 'header', NULL, NULL, 1);
-- a session's note; an attendee's header and company, both editable on the user's own profile (serials left to SQLite)
INSERT INTO details_display (type, style, header_title, sort_order) VALUES ('e', 'notes', 'Notes', 5);
INSERT INTO details_display (type, style, editable, sort_order) VALUES ('a', 'header', 1, 1);
INSERT INTO details_display (type, style, header_title, data_extension_key, editable, sort_order) VALUES ('a', 'single_line', 'Company', 'company', 1, 2);
-- Meetings (served with web.json; kept in the user database): details of type 'm'
INSERT INTO settings_kv (key, value) VALUES ('CONFIG_meetings_enabled', '1');
INSERT INTO details_display (serial, type, style, header_title, data_extension_key, sort_order) VALUES (60, 'm', 'header', NULL, NULL, 1);
INSERT INTO details_display (serial, type, style, header_title, data_extension_key, sort_order) VALUES (61, 'm', 'schedule', 'Schedule', NULL, 2);
INSERT INTO data_extensions (serial_ref, table_name, key, value, title, sort_order) VALUES (1, 'e', 'abstract', 'Three days of talks and workshops.', 'About', 1);
INSERT INTO data_extensions (serial_ref, table_name, key, value, title, sort_order) VALUES (1, 'et', 'bio', 'Rear admiral and computer scientist.', 'Biography', 1);

-- Discover page tiles
INSERT INTO discover_links (serial, type, serial_ref, size, sort_order) VALUES (1, 'e', 1, 2, 1);
INSERT INTO discover_links (serial, type, serial_ref, size, sort_order) VALUES (2, 'et', 2, 1, 2);
INSERT INTO settings_kv (key, value) VALUES ('CONFIG_indoor_footfall_track_sync_delay', '0');
