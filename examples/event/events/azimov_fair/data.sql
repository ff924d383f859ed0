-- Second example event, for switching events in the multi-event picker.
INSERT INTO info (serial, db_version, key, value) VALUES (1, 1, 'version', '1');
INSERT INTO settings_kv (key, value) VALUES ('INFO_event_name', 'Azimov Trade Fair');
INSERT INTO settings_kv (key, value) VALUES ('API_url_database_content', '{server_root}api.php');
INSERT INTO navigation_section (serial, name, pinned, device, sort_order) VALUES (1, 'Fair', 0, 'android', 1);
INSERT INTO navigation (serial, title, icon, classname, options, device, sort_order, navigation_section_ref, link_url) VALUES (1, 'Halls', 'ic_venues', 'VenueList', '{}', 'all', 1, 1, '/venues');
INSERT INTO navigation (serial, title, icon, classname, options, device, sort_order, navigation_section_ref, link_url) VALUES (2, 'About', 'ic_about', 'About_Activity', '{}', 'all', 2, 1, '/about');
INSERT INTO venue (serial, original_serial, name, subtitle, address_street, sort_order) VALUES (1, 201, 'Exhibition Hall', 'Stands A-F', 'Avenida da Feira 5', 1);
