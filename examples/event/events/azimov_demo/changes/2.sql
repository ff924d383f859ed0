-- Version 1 -> 2: the keynote moves to the terrace and a closing session is added.
UPDATE event SET venue = 3, subtitle = 'Moved to the terrace' WHERE serial = 1;
INSERT INTO event (serial, original_serial, name, name_index, subtitle, description, time_start, time_stop, venue, show_whatson, sort_order) VALUES (6, 106, 'Closing panel', 'C', 'Panel', 'All speakers; questions from the floor.', '2027-03-17 16:00:00', '2027-03-17 17:00:00', 1, 1, 6);
INSERT INTO event_event_category_links (event, event_category) VALUES (6, 1);
