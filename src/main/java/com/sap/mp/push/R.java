package com.sap.mp.push;

public final class R
{

   private R()
   {
   }
}
