import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Loads a scene package and drives its script items each frame.
 */
public final class SceneLoader {
   static final int FLAG_COUNT = 400;
   /**
    * Holds 400 script flags that survive scene loads; clearFlags zeroes them.
    */
   static byte[] flags = new byte[400];
   static int sceneIndex;
   static ScriptInterpreter[] items;
   static int activeItem = -1;
   static byte[] itemOrder;
   static boolean needsReload = true;
   static int selectedItem = -1;

   public static void clearItems() {
      itemOrder = null;
      items = null;
   }

   public static void clearFlags() {
      for(int i = 0; i < flags.length; ++i) {
         flags[i] = 0;
      }

   }

   /**
    * While a wait is pending nothing ticks. Otherwise the first triggered item in itemOrder runs
    * alone; if none is triggered, every item in the order ticks. itemOrder must be non-null here.
    */
   public static void update() {
      if(ScriptInterpreter.waitTime > 0) {
         --ScriptInterpreter.waitTime;
      } else {
         selectedItem = -1;

         int i;
         for(i = 0; i < itemOrder.length; ++i) {
            if(items[itemOrder[i]].triggered) {
               selectedItem = itemOrder[i];
               break;
            }
         }

         if(selectedItem == -1) {
            for(i = 0; i < itemOrder.length; ++i) {
               items[itemOrder[i]].tick();
            }
         } else {
            items[selectedItem].tick();
         }

      }
   }

   public static boolean isIdle() {
      if(activeItem == -1) {
         return true;
      } else {
         return items[activeItem].isComplete();
      }
   }

   /**
    * Reads the scene as a fixed sequence of short-length-prefixed sections: view data, NPC sets,
    * items, string pool, int pool, array pool. The reads must stay in this order to match the file
    * layout.
    */
   public static void loadScene(int sceneId) throws Exception {
      needsReload = true;
      itemOrder = null;
      activeItem = -1;
      // Pools are cleared first because items resolve values against them.
      ScriptInterpreter.clearPools();
      ByteArrayInputStream byteStream = new ByteArrayInputStream(Painter.readPackageEntry("/scene/sPackage.dat", new StringBuffer().append("").append(sceneId).toString()));
      DataInputStream in = new DataInputStream(byteStream);
      int i = 0;
      short tempSize = in.readShort();
      short[] viewData = new short[tempSize];

      for(i = 0; i < tempSize; ++i) {
         viewData[i] = in.readShort();
      }

      GameScreen.view.setConfig(viewData);
      viewData = null;
      short npcSets = in.readShort();
      short[][] npcData = new short[npcSets][];

      int j;
      for(i = 0; i < npcData.length; ++i) {
         npcData[i] = new short[in.readShort()];

         for(j = 0; j < npcData[i].length; ++j) {
            npcData[i][j] = in.readShort();
         }
      }

      Vector menuIndices = new Vector();
      short itemCount = in.readShort();
      items = new ScriptInterpreter[itemCount];

      int m;
      for(i = 0; i < itemCount; ++i) {
         items[i] = new ScriptInterpreter();
         short rawLen = in.readShort();
         items[i].rawArgs = new short[rawLen];

         for(m = 0; m < rawLen; ++m) {
            items[i].rawArgs[m] = in.readShort();
         }

         short cmdCount = in.readShort();
         short[][] blocks = new short[cmdCount][];

         for(m = 0; m < cmdCount; ++m) {
            short len = in.readShort();
            blocks[m] = new short[len];

            for(int k = 0; k < len; ++k) {
               blocks[m][k] = in.readShort();
            }
         }

         items[i].loadCommands(blocks);
         // 0 marks the active item, 1 adds the item to the update order
         switch(ScriptInterpreter.resolveValue(items[i].rawArgs[0])) {
         case 0:
            activeItem = i;
            break;
         case 1:
            menuIndices.addElement(new StringBuffer().append("").append(i).toString());
         }
      }

      if(!menuIndices.isEmpty()) {
         // Indices are stored as bytes, so only items up to 127 can be in the update order; with
         // no such items itemOrder stays null.
         itemOrder = new byte[menuIndices.size()];

         for(i = 0; i < itemOrder.length; ++i) {
            itemOrder[i] = Byte.parseByte(menuIndices.elementAt(i).toString());
         }
      }

      tempSize = in.readShort();
      ScriptInterpreter.stringPool = new String[tempSize];

      for(i = 0; i < tempSize; ++i) {
         m = in.readShort();
         byte[] buf = new byte[m];
         // A single read may return fewer bytes than requested; the length prefix is the byte
         // count of the UTF-8 text.
         in.read(buf);
         ScriptInterpreter.stringPool[i] = new String(buf, "UTF-8");
      }

      tempSize = in.readShort();
      ScriptInterpreter.intPool = new int[tempSize];

      for(i = 0; i < tempSize; ++i) {
         ScriptInterpreter.intPool[i] = in.readInt();
      }

      tempSize = in.readShort();
      ScriptInterpreter.arrayPool = new short[tempSize][];

      for(i = 0; i < tempSize; ++i) {
         j = in.readShort();
         ScriptInterpreter.arrayPool[i] = new short[j];

         for(m = 0; m < j; ++m) {
            ScriptInterpreter.arrayPool[i][m] = in.readShort();
         }
      }

      GameScreen.loadNpcs(npcData);
      npcData = (short[][])null;

      // Headers are parsed only after all pools are loaded, since they may refer to them.
      for(i = 0; i < items.length; ++i) {
         items[i].parseHeader();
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
