import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Loads a scene package and drives its scripts each frame.
 */
public final class SceneLoader {
   static final int FLAG_COUNT = 400;
   /**
    * Holds 400 script flags that survive scene loads; clearFlags zeroes them.
    */
   static byte[] flags = new byte[400];
   static int tempValue;
   static ScriptInterpreter[] scripts;
   static int openingScript = -1;
   static byte[] scriptOrder;
   static boolean playerControl = true;
   static int runningScript = -1;

   public static void clearScripts() {
      scriptOrder = null;
      scripts = null;
   }

   public static void clearFlags() {
      for(int i = 0; i < flags.length; ++i) {
         flags[i] = 0;
      }

   }

   /**
    * While a wait is pending nothing ticks. Otherwise the first triggered script in scriptOrder runs
    * alone; if none is triggered, every script in the order ticks. scriptOrder must be non-null here.
    */
   public static void update() {
      if(ScriptInterpreter.waitTime > 0) {
         --ScriptInterpreter.waitTime;
      } else {
         runningScript = -1;

         int i;
         for(i = 0; i < scriptOrder.length; ++i) {
            if(scripts[scriptOrder[i]].triggered) {
               runningScript = scriptOrder[i];
               break;
            }
         }

         if(runningScript == -1) {
            for(i = 0; i < scriptOrder.length; ++i) {
               scripts[scriptOrder[i]].tick();
            }
         } else {
            scripts[runningScript].tick();
         }

      }
   }

   public static boolean isIdle() {
      if(openingScript == -1) {
         return true;
      } else {
         return scripts[openingScript].isComplete();
      }
   }

   /**
    * Reads the scene as a fixed sequence of short-length-prefixed sections: view data, NPC sets,
    * scripts, string pool, int pool, array pool. The reads must stay in this order to match the file
    * layout.
    */
   public static void loadScene(int sceneId) throws Exception {
      playerControl = true;
      scriptOrder = null;
      openingScript = -1;
      // Pools are cleared first because scripts resolve values against them.
      ScriptInterpreter.clearPools();
      ByteArrayInputStream byteStream = new ByteArrayInputStream(Painter.readPackageEntry("/scene/sPackage.dat", new StringBuffer().append("").append(sceneId).toString()));
      DataInputStream in = new DataInputStream(byteStream);
      int i = 0;
      short count = in.readShort();
      short[] viewData = new short[count];

      for(i = 0; i < count; ++i) {
         viewData[i] = in.readShort();
      }

      GameScreen.map.setConfig(viewData);
      viewData = null;
      short npcCount = in.readShort();
      short[][] npcData = new short[npcCount][];

      int j;
      for(i = 0; i < npcData.length; ++i) {
         npcData[i] = new short[in.readShort()];

         for(j = 0; j < npcData[i].length; ++j) {
            npcData[i][j] = in.readShort();
         }
      }

      Vector orderIndices = new Vector();
      short scriptCount = in.readShort();
      scripts = new ScriptInterpreter[scriptCount];

      int m;
      for(i = 0; i < scriptCount; ++i) {
         scripts[i] = new ScriptInterpreter();
         short headerLength = in.readShort();
         scripts[i].rawArgs = new short[headerLength];

         for(m = 0; m < headerLength; ++m) {
            scripts[i].rawArgs[m] = in.readShort();
         }

         short commandCount = in.readShort();
         short[][] commands = new short[commandCount][];

         for(m = 0; m < commandCount; ++m) {
            short len = in.readShort();
            commands[m] = new short[len];

            for(int k = 0; k < len; ++k) {
               commands[m][k] = in.readShort();
            }
         }

         scripts[i].loadCommands(commands);
         // 0 marks the opening script, 1 adds the script to the update order
         switch(ScriptInterpreter.resolveValue(scripts[i].rawArgs[0])) {
         case 0:
            openingScript = i;
            break;
         case 1:
            orderIndices.addElement(new StringBuffer().append("").append(i).toString());
         }
      }

      if(!orderIndices.isEmpty()) {
         // Indices are stored as bytes, so only scripts up to 127 can be in the update order; with
         // no such scripts scriptOrder stays null.
         scriptOrder = new byte[orderIndices.size()];

         for(i = 0; i < scriptOrder.length; ++i) {
            scriptOrder[i] = Byte.parseByte(orderIndices.elementAt(i).toString());
         }
      }

      count = in.readShort();
      ScriptInterpreter.stringPool = new String[count];

      for(i = 0; i < count; ++i) {
         m = in.readShort();
         byte[] buf = new byte[m];
         // A single read may return fewer bytes than requested; the length prefix is the byte
         // count of the UTF-8 text.
         in.read(buf);
         ScriptInterpreter.stringPool[i] = new String(buf, "UTF-8");
      }

      count = in.readShort();
      ScriptInterpreter.intPool = new int[count];

      for(i = 0; i < count; ++i) {
         ScriptInterpreter.intPool[i] = in.readInt();
      }

      count = in.readShort();
      ScriptInterpreter.arrayPool = new short[count][];

      for(i = 0; i < count; ++i) {
         j = in.readShort();
         ScriptInterpreter.arrayPool[i] = new short[j];

         for(m = 0; m < j; ++m) {
            ScriptInterpreter.arrayPool[i][m] = in.readShort();
         }
      }

      GameScreen.loadNpcs(npcData);
      npcData = (short[][])null;

      // Headers are parsed only after all pools are loaded, since they may refer to them.
      for(i = 0; i < scripts.length; ++i) {
         scripts[i].parseHeader();
      }

      in.close();
      byteStream.close();
   }

   /**
    * Reads a whole resource as UTF-8 text; on failure returns null.
    */
   static String readText(String path) {
      InputStream is = "".getClass().getResourceAsStream(path);
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(byteStream);
      String text = null;
      byte[] buf = new byte[2048];

      try {
         int len;
         // The loop also stops on a read of 0, not only end of stream (-1).
         while((len = is.read(buf)) > 0) {
            out.write(buf, 0, len);
         }

         text = new String(byteStream.toByteArray(), "UTF-8");
         is.close();
         out.close();
         byteStream.close();
         return text;
      } catch (Exception e) {
         e.printStackTrace();
         return text;
      }
   }
}
