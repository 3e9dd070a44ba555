#!/usr/bin/env python3
"""Writes the bundled data (src/main/assets/) and the newer data the stub server offers as an
update (stubs/stubserver/update/) from the one small data set below.

Run from the project root: python3 stubs/stubserver/make_assets.py

The stub server (StubServer.java) reads these files back at start, so the map files, the stop
database and the server's answers all come from this data set.
"""
import os
import sqlite3
from xml.sax.saxutils import escape

# Corridors: stop name and position, listed in the order of the first direction.
WISCONSIN = [("Bluemound & Hawley", 43.0352, -87.9690), ("Wisconsin & 35th", 43.0386, -87.9585),
             ("Wisconsin & 27th", 43.0387, -87.9483), ("Wisconsin & 20th", 43.0388, -87.9399),
             ("Wisconsin & 16th", 43.0388, -87.9339), ("Wisconsin & 12th", 43.0389, -87.9276),
             ("Wisconsin & 8th", 43.0389, -87.9222), ("Wisconsin & 4th", 43.0389, -87.9160),
             ("Wisconsin & Water", 43.0389, -87.9100)]
SHERMAN = [("Sherman & North", 43.0605, -87.9660), ("Sherman & Vliet", 43.0487, -87.9660)]
TWELFTH = [("12th & Wells", 43.0405, -87.9277), ("12th & State", 43.0434, -87.9277),
           ("12th & Vliet", 43.0487, -87.9277), ("12th & Walnut", 43.0527, -87.9277),
           ("12th & North", 43.0604, -87.9277), ("Teutonia & Center", 43.0676, -87.9300),
           ("Teutonia & Burleigh", 43.0747, -87.9335), ("Teutonia & Keefe", 43.0797, -87.9372)]
HOLTON = [("Water & Clybourn", 43.0357, -87.9094), ("Water & Wisconsin", 43.0392, -87.9097),
          ("Water & Juneau", 43.0456, -87.9104), ("Holton & Brady", 43.0526, -87.9051),
          ("Holton & North", 43.0604, -87.9052), ("Holton & Center", 43.0676, -87.9053),
          ("Holton & Burleigh", 43.0747, -87.9054)]
NORTH_AVE = [("North & 35th", 43.0604, -87.9585), ("North & 27th", 43.0604, -87.9483),
             ("North & 20th", 43.0604, -87.9399), ("North & 12th", 43.0604, -87.9276),
             ("North & 6th", 43.0604, -87.9187), ("North & Holton", 43.0604, -87.9052)]


def side(stops, first_id, dlat, dlng):
    """One side of a street: stop ids counted up from first_id, positions moved off the middle."""
    return {name: (first_id + i, round(lat + dlat, 6), round(lng + dlng, 6))
            for i, (name, lat, lng) in enumerate(stops)}


# One id per stop and side, so a stop two routes share has one id.
WB = side(WISCONSIN + SHERMAN, 1520, 0.0002, 0)   # north side, westbound
EB = side(WISCONSIN + SHERMAN, 1540, -0.0002, 0)  # south side, eastbound
NB12, SB12 = side(TWELFTH, 2310, 0, 0.0002), side(TWELFTH, 2330, 0, -0.0002)
NB15, SB15 = side(HOLTON, 4410, 0, 0.0002), side(HOLTON, 4430, 0, -0.0002)
WB21, EB21 = side(NORTH_AVE, 3110, 0.0002, 0), side(NORTH_AVE, 3130, -0.0002, 0)


def names(stops):
    return [s[0] for s in stops]


def direction(dd, table, stop_names):
    return dd, [(table[n][0], n, table[n][1], table[n][2]) for n in stop_names]


WEST_30 = names(reversed(WISCONSIN[1:])) + names(reversed(SHERMAN))
WEST_GOLD = ["Wisconsin & Water", "Wisconsin & 4th", "Wisconsin & 12th", "Wisconsin & 16th",
             "Wisconsin & 27th", "Wisconsin & 35th", "Bluemound & Hawley"]

# route, title, colour, two directions of (stop id, name, lat, lng) in riding order
ROUTES = [
    ("12", "Teutonia - Hampton", 0x3366CC,
     [direction("NORTH", NB12, names(TWELFTH)), direction("SOUTH", SB12, names(reversed(TWELFTH)))]),
    ("15", "Holton - Kinnickinnic", 0x2E8B57,
     [direction("NORTH", NB15, names(HOLTON)), direction("SOUTH", SB15, names(reversed(HOLTON)))]),
    ("30", "Sherman - Wisconsin", 0xC0392B,
     [direction("WEST", WB, WEST_30), direction("EAST", EB, list(reversed(WEST_30)))]),
    ("GOLD", "Gold Line", 0xFFC72C,
     [direction("WEST", WB, WEST_GOLD), direction("EAST", EB, list(reversed(WEST_GOLD)))]),
]
# Added by the update the stub server offers (version 44).
NEW_ROUTES = [
    ("21", "North Avenue", 0x8E44AD,
     [direction("WEST", WB21, names(reversed(NORTH_AVE))), direction("EAST", EB21, names(NORTH_AVE))]),
]


def route_xml(route, color, directions):
    """The route file RouteParser.parseRoute reads: no whitespace between tags, since its loops
    read any text under the last start tag. A waypoint without a stop lies between stops."""
    out = ["<route><id>%s</id><c>#%06X</c><pas>" % (route, color)]
    for dd, stops in directions:
        out.append("<pa><dd>%s</dd>" % dd)
        for i, (sid, name, lat, lng) in enumerate(stops):
            if i > 0:
                plat, plng = stops[i - 1][2], stops[i - 1][3]
                out.append("<pt><lat>%.6f</lat><lon>%.6f</lon></pt>" % ((plat + lat) / 2, (plng + lng) / 2))
            out.append("<pt><lat>%.6f</lat><lon>%.6f</lon><bs><id>%d</id><st>%s</st></bs></pt>"
                       % (lat, lng, sid, escape(name.upper())))
        out.append("</pa>")
    out.append("</pas></route>")
    return "".join(out)


def route_list_xml(routes):
    """The route list RouteParser.parseRouteLines reads: texts in pairs (route, title), no
    whitespace between tags."""
    return "<routes>" + "".join("<r><n>%s</n><t>%s</t></r>" % (r, escape(t)) for r, t, _, _ in routes) \
        + "</routes>"


def colors_json(routes):
    """Colours as MapRepository reads them: c is 0xRRGGBB, l the brightness (0-255)."""
    items = []
    for r, _, c, _ in routes:
        level = round(0.299 * (c >> 16) + 0.587 * ((c >> 8) & 0xFF) + 0.114 * (c & 0xFF))
        items.append('"%s":{"c":%d,"l":%d}' % (r, c, level))
    return "{" + ",".join(items) + "}"


def write(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as f:
        f.write(text)


def write_maps(folder, routes):
    write(os.path.join(folder, "map_routes.mp3"), route_list_xml(routes))
    write(os.path.join(folder, "cols.mp3"), colors_json(routes))
    for r, _, c, dirs in routes:
        write(os.path.join(folder, r + ".mp3"), route_xml(r, c, dirs))


def new_db(path, schema):
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.executescript("CREATE TABLE android_metadata (locale TEXT);"
                     "INSERT INTO android_metadata VALUES ('en_US');" + schema)
    return db


def write_stop_db(path, routes):
    """The stop database StopDatabaseHelper reads."""
    db = new_db(path, "CREATE TABLE stops (id INTEGER PRIMARY KEY, name TEXT NOT NULL,"
                      " lat REAL NOT NULL, lng REAL NOT NULL);"
                      "CREATE TABLE routes (route TEXT PRIMARY KEY, description TEXT);"
                      "CREATE TABLE route_stops (route TEXT NOT NULL, stop_id INTEGER NOT NULL,"
                      " direction TEXT NOT NULL, PRIMARY KEY (route, stop_id));"
                      "CREATE INDEX stops_lat ON stops (lat);")
    for r, title, _, dirs in routes:
        db.execute("INSERT INTO routes VALUES (?, ?)", (r, title))
        for dd, stops in dirs:
            for sid, name, lat, lng in stops:
                db.execute("INSERT OR IGNORE INTO stops VALUES (?, ?, ?, ?)", (sid, name, lat, lng))
                db.execute("INSERT INTO route_stops VALUES (?, ?, ?)", (r, sid, dd))
    db.commit()
    db.close()


def main():
    root = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "..")
    assets = os.path.join(root, "src", "main", "assets")
    update = os.path.join(root, "stubs", "stubserver", "update")
    write_maps(os.path.join(assets, "map_routes"), ROUTES)
    write_stop_db(os.path.join(assets, "stop_info.mp3"), ROUTES)
    # The update holds only the files that change; the stub adds the bundled route files.
    write(os.path.join(update, "map_routes.mp3"), route_list_xml(ROUTES + NEW_ROUTES))
    write(os.path.join(update, "cols.mp3"), colors_json(ROUTES + NEW_ROUTES))
    for r, _, c, dirs in NEW_ROUTES:
        write(os.path.join(update, r + ".mp3"), route_xml(r, c, dirs))
    write_stop_db(os.path.join(update, "stop_info.db"), ROUTES + NEW_ROUTES)
    # Favorites and recents: both tables in each file (the app opens one file for both).
    user_tables = ("CREATE TABLE favorites (_id INTEGER PRIMARY KEY, name TEXT);"
                   "CREATE TABLE recents (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                   " stop_id INTEGER, name TEXT);PRAGMA user_version = 1;")
    for name in ("favorites.mp3", "recents.mp3"):
        new_db(os.path.join(assets, name), user_tables).close()


if __name__ == "__main__":
    main()
