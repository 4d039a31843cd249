/*
 * File proxy for 6.x servers that keeps the 5.x behaviour and only adds a constructor.
 */
package com.evlalia.proxy;

class Version6x_File extends Version5x_File{

   public Version6x_File(String endpoint, String _sessionID) {
           super(endpoint, _sessionID); 
   }

}
