-- Attendee database schema (the app attaches it to the event database as "attendees").
CREATE TABLE info (key, value);
CREATE TABLE attendee (serial INTEGER PRIMARY KEY, original_serial, first_name, last_name, subtitle, picture_url, active, attendee_top_filter_ref, search, sort_order, details_display_type);
CREATE TABLE attendee_category (serial INTEGER PRIMARY KEY, title, picture_url, active, sort_order);
CREATE TABLE attendee_category_links (attendee INTEGER, category INTEGER);
CREATE TABLE attendee_permission_links (attendee INTEGER, permission INTEGER);
CREATE TABLE permission (serial INTEGER PRIMARY KEY, permission);
CREATE TABLE data_extensions (serial_ref INTEGER, key, value, title, subtitle, link, picture_url, sort_order);
