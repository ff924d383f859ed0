/*
 * Keeps one attendee's tags in a set, tracks which of them are active, and notifies registered
 * observers after each change. Tags from stored links are loaded once, in the constructor. Adding
 * an existing tag reactivates the stored copy, and removing a tag only deactivates it, so entries
 * stay in the set. saveTags writes all tags to local links and submits the active serials as a
 * profile update; on success it marks them synced and requests matches. A separate method builds a
 * ranked search over all tags.
 */
package com.selbero.azimov.controllers;

import android.support.v4.content.CursorLoader;

import com.selbero.azimov.Controller;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.Tag;
import com.selbero.azimov.interfaces.TagObserver;
import com.selbero.azimov.interfaces.TagsController;
import com.selbero.azimov.model.TagLinks;
import com.selbero.azimov.model.TagSync;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.MatchesApi;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagsControllerImpl implements TagsController {
  /**
   * Keeps insertion order; whether a tag counts as a duplicate depends on Tag's equals and
   * hashCode.
   */
  private Set<Tag> mTags = new LinkedHashSet<>();
  private List<TagObserver> mObservers = new ArrayList();
  private String mAttendeeSerial;
  private static final String JSON_TAGS = "tags";

  public TagsControllerImpl(String serial) {
    mAttendeeSerial = serial;
    getTagsFor();
  }

  private void getTagsFor() {
    TagLinks tagLinks = new TagLinks();
    mTags.addAll(tagLinks.getTagsFor(mAttendeeSerial));
  }

  @Override public boolean hasTags() {
    return !getActiveTags().isEmpty();
  }

  @Override public void addTag(Tag tag) {
    boolean added = mTags.add(tag);
    // When add returns false, each stored tag with the same serial is set active, and the
    // passed-in instance is not stored.
    if (!added) { // if the object existed in the set, add returns false and does not replace the item.
      for (Tag curTag : mTags) {
        if (curTag.getSerial().equals(tag.getSerial())) {
          curTag.setActive(true);
        }
      }
    }
    notifyObservers();
  }

  private void notifyObservers() {
    // Observers receive the live set, not a copy.
    for (TagObserver observer : mObservers) {
      observer.onTagUpdate(mTags);
    }
  }

  @Override public void registerObserver(TagObserver observer) {
    mObservers.add(observer);
  }

  @Override public void removeObserver(TagObserver observer) {
    mObservers.remove(observer);
  }

  /**
   * A tag not in the set changes nothing, but observers are still notified.
   */
  @Override public void removeTag(Tag tag) {
    for(Tag curTag : mTags){
      if(curTag.getSerial().equals(tag.getSerial())){
        curTag.setActive(false);
      }
    }
    notifyObservers();
  }

  @Override public void saveTags() {
    TagLinks tagLinks = new TagLinks();
    // All tags, active or not, go to local links; only the active ones are sent in the profile
    // update.
    tagLinks.saveTagsFor(mTags);
    String deleteCsv = "";

    JSONArray tagsArray = new JSONArray();

    for(Tag tag : getActiveTags()) {
      // Example: active tags with serials 5 and 9 give the list "5,9" and a two-entry JSON array.
      if (deleteCsv.length() > 0) deleteCsv += ",";
      tagsArray.put(tag.getSerial());
      deleteCsv += tag.getSerial();
    }

    // Copied to a final local because the anonymous listener cannot read the reassigned variable.
    final String deleteList = deleteCsv;

    JSONObject data = new JSONObject();
    try {
      data.put(JSON_TAGS, tagsArray);
      // Tags are marked synced and matches refreshed only when the update succeeds. A JSON error
      // is only printed, and nothing is submitted.
      AttendeeApi.getInstance().submitProfileUpdate(true, new OnFinishListener() {
        @Override
        public void onFinish(Boolean success) {
          if(success){
            TagSync tagSync = new TagSync();
            tagSync.markSynced(deleteList);
            MatchesApi matchesApi = new MatchesApi();
            matchesApi.getMatches();
          }
        }
      }, null, data);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override public Collection<Tag> getActiveTags() {
    // Builds a new list on each call, so changing it does not change the set.
    Collection<Tag> active = new ArrayList();
    for (Tag tag : mTags) {
      if (tag.isActive()) active.add(tag);
    }
    return active;
  }

  @Override public Collection<Tag> getTags() {
    // Returns the live set, so callers see later changes and can modify it.
    return mTags;
  }

  @Override
  public CursorLoader getAllTagsThatMatch(String match) {
    // Results are ranked by a weighted sum of how the tag matches
    SqlQuery query = new SqlQuery();
    // SQLite's two-argument LIKE(pattern, value) returns 1 or 0, so each term adds its weight when
    // its pattern matches. Example: searching "java", the tag "java" scores 300+75+50+25 = 450 and
    // "java script" scores 140+75+25 = 240. Ties sort by tag, then by serial.
    query.sqlAppend("SELECT serial as _id, " +
        "LIKE(?, tag) * 300 + " + // exact match
        "LIKE(?, tag) * 140 + " + // first word of tag
        "LIKE(?, tag) * 120 + " + // exact word middle
        "LIKE(?, tag) * 80 + " + // exact word end
        "LIKE(?, tag) * 75 + " + // starts with
        "LIKE(?, tag) * 50 + " + // ends with
        "LIKE(?, tag) * 25 + 0" + // contains
        " AS bonus FROM tag " +
        " WHERE ((tag LIKE ?))" +
        " ORDER BY bonus DESC, tag ASC, serial ASC LIMIT ?");
    // Arguments are bound in placeholder order. The eighth keeps only tags containing the text,
    // and the last is the row limit, 30 unless configured.
    query.sqlArgsAppend(match);
    query.sqlArgsAppend(match + " %");
    query.sqlArgsAppend("% " + match + " %");
    query.sqlArgsAppend("% " + match);
    query.sqlArgsAppend(match + "%");
    query.sqlArgsAppend("%" + match);
    query.sqlArgsAppend("%" + match + "%");
    query.sqlArgsAppend("%" + match + "%");
    query.sqlArgsAppend(Settings.getString("CONFIG_add_tags_search_limit", "30"));
    return new SqlCursorLoader(Controller.getContext(), query);
  }

}
