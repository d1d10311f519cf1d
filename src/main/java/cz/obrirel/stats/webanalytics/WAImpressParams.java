package cz.obrirel.stats.webanalytics;

import cz.obrirel.stats.utils.RandomGenerator;

/**
 * Keeps the most recent impression, with its view name, URL and a freshly generated random id, as
 * a process-wide value. getNew replaces it, getCurrent returns it or null, and clear resets it,
 * all synchronized on the class.
 */
public class WAImpressParams {
  private static WAImpressParams instance;

  final String view, url, id;

  private WAImpressParams(String v, String u) {
    view = v;
    url = u;
    id = RandomGenerator.generate();
  }

  static synchronized public WAImpressParams getNew(String view_name, String url) {

    instance = new WAImpressParams(view_name, url);

    return instance;
  }

  static synchronized public WAImpressParams getCurrent() {
    return instance;
  }

  static synchronized public void clear() {
    instance = null;
  }
}
