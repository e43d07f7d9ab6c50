// Stands in for the VPN core (libbox), which cannot be had here: a small working replacement
// written from its callers in this app. It carries no traffic.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/** A box built from a config; start() makes it the process's one running box, close() stops it. */
public final class Box {
  private final Map<String, JSONObject> outbounds = new LinkedHashMap<>();
  private final Map<String, String> chosen = new HashMap<>();

  Box(JSONObject config) {
    JSONArray list = config.optJSONArray("outbounds");
    for (int i = 0; i < list.length(); i++) {
      JSONObject outbound = list.optJSONObject(i);
      if (outbound != null) outbounds.put(outbound.optString("tag"), outbound);
    }
  }

  public void start() throws Exception {
    synchronized (Libbox.LOCK) {
      if (Libbox.current() != null) throw new IllegalStateException("a box is already running");
      Libbox.setRunning(this);
      Libbox.log("box started: " + outbounds.size() + " outbounds");
    }
  }

  public void close() {
    synchronized (Libbox.LOCK) {
      if (Libbox.current() != this) return;
      Libbox.setRunning(null);
      Libbox.log("box stopped");
    }
  }

  private List<String> members(JSONObject group) {
    List<String> tags = new ArrayList<>();
    JSONArray list = group.optJSONArray("outbounds");
    for (int i = 0; list != null && i < list.length(); i++) tags.add(list.optString(i));
    return tags;
  }

  // The callers below hold Libbox.LOCK.
  List<OutboundGroup> groups() {
    List<OutboundGroup> groups = new ArrayList<>();
    for (JSONObject outbound : outbounds.values()) {
      String type = outbound.optString("type");
      boolean selector = type.equals("selector");
      if (!selector && !type.equals("urltest")) continue;
      String tag = outbound.optString("tag");
      List<String> tags = members(outbound);
      List<OutboundGroupItem> items = new ArrayList<>();
      for (String member : tags) {
        JSONObject target = outbounds.get(member);
        items.add(new OutboundGroupItem(member, target == null ? "" : target.optString("type")));
      }
      // A urltest group reports its first member as selected here, without testing anything; in
      // sing-box a urltest group picks the member with the lowest measured delay.
      String selected = tags.isEmpty() ? "" : tags.get(0);
      if (selector && chosen.containsKey(tag)) selected = chosen.get(tag);
      else if (selector && tags.contains(outbound.optString("default"))) selected = outbound.optString("default");
      groups.add(new OutboundGroup(tag, type, selected, selector, items));
    }
    return groups;
  }

  void select(String groupTag, String outboundTag) throws Exception {
    JSONObject group = outbounds.get(groupTag);
    if (group == null) throw new Exception("group not found: " + groupTag);
    if (!group.optString("type").equals("selector")) throw new Exception("group " + groupTag + " is not a selector");
    if (!members(group).contains(outboundTag)) throw new Exception("outbound " + outboundTag + " not in group " + groupTag);
    chosen.put(groupTag, outboundTag);
    Libbox.log("selector[" + groupTag + "]: selected " + outboundTag);
  }
}
