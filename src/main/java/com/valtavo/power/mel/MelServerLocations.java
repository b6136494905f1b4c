/*
 * Describes one location group, with its display counts, identifying strings and a list of
 * servers, each of which is Pingable through its server host.
 */
package com.valtavo.power.mel;

import java.util.List;

import com.valtavo.power.base.Pingable;

public class MelServerLocations {
   public int vip_show_cnt;
   public int normal_show_cnt;
   public String iso_code;
   public String desc;
   public String group_id;
   public List<MelServer> servers;

   public static class MelServer extends Pingable {
      public String country_code;
      public String gip;
      public String country_name;
      public boolean is_vip;
      public boolean is_auto;
      public String password;
      public String method;
      public String mode;
      public String name;
      public int weight;
      public int server_port;
      public String server;
      protected String getPingIP() {
         return server;
      }

      @Override
      public boolean equals(Object o) {
         // Equality ignores every field but server, so two entries at one host with different
         // ports compare equal.
         return o instanceof MelServer && ((MelServer) o).server.equals(server);
      }
   }
}
