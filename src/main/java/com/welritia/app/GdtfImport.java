/*
 * Converts a GDTF fixture description into a FixtureProject and computes the DMX footprint of each
 * mode. read sends zip bytes to fromArchive, which extracts description.xml, and sends any other
 * bytes to the native parser. fromXml edits the parsed DOM in place before serializing it into
 * FixtureProject.fromNative. It renames the root, drops unsupported sections and attributes, turns
 * offsets into single-break addresses 1–512, rescales DMX values to each channel's byte count, and
 * remaps channel and function links through a per-mode name map. footprints walks each mode's
 * geometry tree separately, shifting addresses through GeometryReferences. The helpers attribute,
 * reference, address and value hold the conversions both paths share.
 */
package com.welritia.app;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class GdtfImport {
    /**
     * Shown in the confirmation dialog and also stored on every project fromXml returns, under
     * "gdtf_import_notice".
     */
    static final String NOTICE = "The complete original GDTF is retained separately. DMX Chart and Builder use an editable control projection.\n\n" +
            "Saving GDTF preserves models, images, pixel positions, unknown fields and unedited sections. Supported edits include ranges, " +
            "defaults, highlight, physical values and Channel Sets. Shared channel definitions affect all their pixel instances. Structural " +
            "changes require an explicit conversion and may lose unsupported data.\n\n" +
            "The editing projection supports one DMX break and up to 24-bit range editing. Some advanced objects can be preserved without being editable. " +
            "The original can always be exported unchanged.";
    /**
     * Either test is enough: a ".gdtf" stored name in any letter case, or the exact MIME type
     * "application/gdtf".
     */
    static boolean isGdtf(LibraryDb.LocalFile f){
        return f.storedName.toLowerCase(Locale.ROOT).endsWith(".gdtf")||"application/gdtf".equals(f.mime);
    }
    /**
     * The dialog is dismissed before run is called, and run is called only from the import button;
     * Cancel only closes the dialog.
     */
    static void confirm(Activity a,Runnable run){
        LinearLayout c=UiKit.column(a);
        c.addView(UiKit.text(a,NOTICE,13,UiKit.MUTED));
        Button ok=UiKit.button(a,"Import working copy"),cancel=UiKit.button(a,"Cancel");
        c.addView(ok);
        // -1 and -2 are Android's MATCH_PARENT and WRAP_CONTENT; only the cancel button gets the
        // 12 dp top margin that separates the two buttons.
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);
        p.topMargin=UiKit.dp(a,12);
        cancel.setLayoutParams(p);
        c.addView(cancel);
        Dialog d=UiKit.dialog(a,"GDTF import",c);
        ok.setOnClickListener(v->{d.dismiss();run.run();});
        cancel.setOnClickListener(v->d.dismiss());
    }
    /**
     * Zip local headers begin with the bytes "PK"; inputs of three bytes or fewer never count as
     * archives.
     */
    static boolean archive(byte[] b){return b.length>3&&b[0]=='P'&&b[1]=='K';}
    /**
     * Bytes without the zip signature are decoded as UTF-8 and parsed as the native project
     * format, skipping every GDTF conversion below.
     */
    static FixtureProject read(byte[] b)throws Exception{
        if(archive(b))return fromArchive(b);
        return FixtureProject.fromNative(new String(b,StandardCharsets.UTF_8));
    }
    static FixtureProject fromArchive(byte[] b)throws Exception{
        String xml=null;
        try(ZipInputStream z=new ZipInputStream(new ByteArrayInputStream(b))){
            ZipEntry e;int count=0;long total=0;
            while((e=z.getNextEntry())!=null){
                // The count includes description.xml itself, so the description must be among the
                // first 4096 entries.
                if(++count>4096)throw new IOException("Too many GDTF archive entries");
                // Only an entry named exactly "description.xml" at the archive root matches, and
                // the loop stops there, so later entries are never read.
                if(e.getName().equals("description.xml")){xml=new String(FixtureProject.read(z),StandardCharsets.UTF_8);break;}
                // Skip assets stored before the description, bounded in total size
                byte[] buf=new byte[8192];int n;
                // The total carries across entries, so the 64 MB limit (64L<<20 = 67,108,864
                // bytes) applies to all skipped assets together; two 40 MB images before the
                // description fail.
                while((n=z.read(buf))!=-1){total+=n;if(total>64L<<20)throw new IOException("GDTF assets before description exceed 64 MB");}
            }
        }
        // Reached when the archive ends without a matching entry.
        if(xml==null)throw new IOException("GDTF description.xml is missing");
        return fromXml(xml);
    }
    static FixtureProject fromXml(String xml)throws Exception{
        Document doc=FixtureProject.parse(xml);
        Element root=doc.getDocumentElement();
        // A missing DataVersion reads as an empty string, which the version check below rejects
        // like any other unlisted value.
        if(!root.getTagName().equals("GDTF"))throw new IOException("Not a GDTF description");
        String version=root.getAttribute("DataVersion");
        if(!Arrays.asList("1.0","1.1","1.2").contains(version))throw new IOException("Unsupported GDTF version: "+version);
        // FixtureType is looked up while the root still has its GDTF name; every later step edits
        // this same document.
        Element type=FixtureProject.required(root,"FixtureType");
        ((Element)doc.renameNode(root,null,"GMA3")).setAttribute("DataVersion","2.5.1.1");
        // The loop walks a copy of the child list while removing nodes from the DOM, keeping only
        // the five listed sections.
        for(Element c:new ArrayList<>(FixtureProject.children(type,null)))
            if(!Arrays.asList("AttributeDefinitions","Wheels","PhysicalDescriptions","Geometries","DMXModes").contains(c.getTagName()))type.removeChild(c);
        // An empty Models section is added, and every geometry's Model attribute is removed below,
        // so nothing refers into it.
        type.appendChild(doc.createElement("Models"));
        // The list covers every descendant of Geometries, because "*" matches any tag, including
        // renamed elements; it is reused later to check channel geometry names.
        NodeList allGeometries=FixtureProject.required(type,"Geometries").getElementsByTagName("*");
        boolean shared=false;
        for(int i=0;i<allGeometries.getLength();i++){
            Element g=(Element)allGeometries.item(i);
            // A GeometryReference with several Breaks marks shared DMX offsets
            if(g.getTagName().equals("GeometryReference")&&FixtureProject.children(g,"Break").size()>1)shared=true;
            g.removeAttribute("Model");
            g.removeAttribute("Position");
            // Break offsets become DMXPatch through address, so "1.10" becomes "10". Any tag
            // outside the four kept geometry tags is renamed to plain Geometry.
            if(g.getTagName().equals("Break")){
                g.setAttribute("DMXPatch",address(g.getAttribute("DMXOffset")));
                g.removeAttribute("DMXOffset");
            }else if(!Arrays.asList("Geometry","Axis","Beam","GeometryReference").contains(g.getTagName()))doc.renameNode(g,null,"Geometry");
        }
        Element attrs=FixtureProject.required(type,"AttributeDefinitions");
        // MainAttribute goes through the same rename as Name, so links between attributes still
        // match after ColorAdd_ becomes ColorRGB_.
        for(Element a:FixtureProject.children(FixtureProject.required(attrs,"Attributes"),"Attribute")){
            a.setAttribute("Name",attribute(a.getAttribute("Name")));
            if(a.hasAttribute("MainAttribute"))a.setAttribute("MainAttribute",attribute(a.getAttribute("MainAttribute")));
            a.removeAttribute("Color");
        }
        // Slots are found anywhere under FixtureType, so every Slot in every wheel loses Color and
        // MediaFileName.
        NodeList slots=type.getElementsByTagName("Slot");
        for(int i=0;i<slots.getLength();i++){
            Element slot=(Element)slots.item(i);
            slot.removeAttribute("Color");
            slot.removeAttribute("MediaFileName");
        }
        for(Element dmxMode:FixtureProject.children(FixtureProject.required(type,"DMXModes"),"DMXMode")){
            for(Element c:new ArrayList<>(FixtureProject.children(dmxMode,null)))
                if(!Arrays.asList("DMXChannels","Relations").contains(c.getTagName()))dmxMode.removeChild(c);
            List<Element> channels=FixtureProject.children(FixtureProject.required(dmxMode,"DMXChannels"),"DMXChannel");
            // Maps "Geometry_Attribute" (the imported attribute of the channel's first logical
            // channel) to its byte count; the second pass and resolveSize read it.
            Map<String,Integer> sizes=new LinkedHashMap<>();
            // Original GDTF channel/function links mapped to their imported names
            Map<String,String> map=new HashMap<>();
            for(Element c:channels){
                boolean geometryFound=false;
                // A channel whose Geometry matches no geometry descendant's Name makes the whole
                // import fail.
                for(int i=0;i<allGeometries.getLength();i++)if(((Element)allGeometries.item(i)).getAttribute("Name").equals(c.getAttribute("Geometry")))geometryFound=true;
                if(!geometryFound)throw new IOException("Missing channel geometry: "+c.getAttribute("Geometry"));
                String o=c.getAttribute("Offset");
                String[] offsets=o.isEmpty()||o.equals("None")?new String[0]:o.split(",");
                if(offsets.length>4)throw new IOException("More than four channel bytes");
                // Each comma-separated offset goes through address into BYTES[i] in listed order;
                // "1,2" gives BYTES[0]="1" and BYTES[1]="2".
                for(int i=0;i<offsets.length;i++)c.setAttribute(FixtureProject.BYTES[i],address(offsets[i].trim()));
                c.removeAttribute("Offset");
                // Channels without offsets are given a size of three bytes.
                int size=offsets.length==0?3:offsets.length;
                List<Element> logical=FixtureProject.children(c,"LogicalChannel");
                // g keeps the original attribute and imported uses the converted one; geometry
                // "Head" with "ColorAdd_R" maps "Head_ColorAdd_R" to "Head_ColorRGB_R".
                String g=c.getAttribute("Geometry")+"_"+(logical.isEmpty()?"":logical.get(0).getAttribute("Attribute"));
                String imported=c.getAttribute("Geometry")+"_"+(logical.isEmpty()?"":attribute(logical.get(0).getAttribute("Attribute")));
                map.put(g,imported);
                for(Element l:logical){
                    String old=l.getAttribute("Attribute");
                    l.setAttribute("Attribute",attribute(old));
                    // Counters are per original attribute and reset for each logical channel, so
                    // unnamed functions become "Attr 1", "Attr 2" and so on.
                    Map<String,Integer> functions=new HashMap<>();
                    for(Element f:FixtureProject.children(l,"ChannelFunction")){
                        String functionAttribute=f.getAttribute("Attribute");
                        if(functionAttribute.isEmpty())functionAttribute=old;
                        String attribute=attribute(functionAttribute);
                        f.setAttribute("Attribute",attribute);
                        int index=functions.getOrDefault(functionAttribute,0)+1;
                        functions.put(functionAttribute,index);
                        String functionName=f.getAttribute("Name");
                        // The lookup name is built from the original attribute, while the stored
                        // Name uses the converted one. An unnamed first ColorAdd_R function on
                        // Head maps "Head_ColorAdd_R.ColorAdd_R.ColorAdd_R 1" to
                        // "Head_ColorRGB_R.ColorRGB_R.ColorRGB_R 1".
                        if(functionName.isEmpty())functionName=functionAttribute+" "+index;
                        if(f.getAttribute("Name").isEmpty())f.setAttribute("Name",attribute+" "+index);
                        map.put(g+"."+old+"."+functionName,imported+"."+l.getAttribute("Attribute")+"."+f.getAttribute("Name"));
                    }
                }
                // A channel with no logical channel gets a NoFeature placeholder with one function
                // named Reserved, so every channel has a first logical channel to key on.
                if(logical.isEmpty()){
                    Element attrList=FixtureProject.required(attrs,"Attributes");
                    boolean hasNoFeature=false;
                    // The NoFeature attribute is added only once per document; later channels find
                    // it already present.
                    for(Element a:FixtureProject.children(attrList,"Attribute"))if(a.getAttribute("Name").equals("NoFeature"))hasNoFeature=true;
                    if(!hasNoFeature){
                        Element groups=FixtureProject.required(attrs,"FeatureGroups");
                        Element group=null;
                        for(Element candidate:FixtureProject.children(groups,"FeatureGroup"))if(candidate.getAttribute("Name").equals("Control"))group=candidate;
                        // The Control group and feature are created when absent, so the new
                        // attribute's Feature "Control.Control" names something that exists.
                        if(group==null){group=doc.createElement("FeatureGroup");group.setAttribute("Name","Control");group.setAttribute("Pretty","Control");groups.appendChild(group);}
                        boolean hasControl=false;for(Element f:FixtureProject.children(group,"Feature"))if(f.getAttribute("Name").equals("Control"))hasControl=true;
                        if(!hasControl){Element f=doc.createElement("Feature");f.setAttribute("Name","Control");group.appendChild(f);}
                        Element a=doc.createElement("Attribute");a.setAttribute("Name","NoFeature");a.setAttribute("Pretty","Reserved");a.setAttribute("Feature","Control.Control");a.setAttribute("PhysicalUnit","None");attrList.appendChild(a);
                    }
                    Element lc=doc.createElement("LogicalChannel");lc.setAttribute("Attribute","NoFeature");lc.setAttribute("Master","None");
                    Element cf=doc.createElement("ChannelFunction");cf.setAttribute("Attribute","NoFeature");cf.setAttribute("Name","Reserved");cf.setAttribute("DMXFrom","0/1");cf.setAttribute("Default","0/1");lc.appendChild(cf);
                    // Adding to logical lets the sizes key below read the placeholder's attribute.
                    c.appendChild(lc);logical.add(lc);
                    // Identity entries let InitialFunction, ModeMaster or Relation links that name
                    // the reserved channel resolve.
                    String reserved=c.getAttribute("Geometry")+"_NoFeature";
                    map.put(reserved,reserved);
                    map.put(reserved+".NoFeature.Reserved",reserved+".NoFeature.Reserved");
                }
                // Channels sharing a geometry and first attribute overwrite each other's entry,
                // and the last one wins.
                sizes.put(c.getAttribute("Geometry")+"_"+logical.get(0).getAttribute("Attribute"),size);
            }
            // A second pass is needed because a ModeMaster may point to a channel that comes
            // later, whose size must already be recorded.
            for(Element c:channels){
                int size=sizes.get(c.getAttribute("Geometry")+"_"+FixtureProject.required(c,"LogicalChannel").getAttribute("Attribute"));
                // The mapped InitialFunction must belong to this channel; it is stored relative to
                // the channel as "Attribute.FunctionName".
                String function=reference(map,c.getAttribute("InitialFunction"));
                if(!function.isEmpty()){
                    String prefix=c.getAttribute("Geometry")+"_"+FixtureProject.required(c,"LogicalChannel").getAttribute("Attribute")+".";
                    if(!function.startsWith(prefix))throw new IOException("Unresolved InitialFunction: "+function);
                    c.setAttribute("DefaultChannelFunction",function.substring(prefix.length()));
                }
                c.removeAttribute("InitialFunction");
                // Highlight is rescaled to this channel's byte count; "None" is left as it is.
                if(c.hasAttribute("Highlight")&&!c.getAttribute("Highlight").equals("None"))c.setAttribute("Highlight",value(c.getAttribute("Highlight"),size));
                // The channel's Default is removed and used as the fallback for functions that
                // lack their own; DMXFrom falls back to "0/1".
                String defaultValue=c.getAttribute("Default");c.removeAttribute("Default");
                for(Element l:FixtureProject.children(c,"LogicalChannel"))for(Element f:FixtureProject.children(l,"ChannelFunction")){
                    for(String k:new String[]{"DMXFrom","Default"}){
                        String v=f.getAttribute(k);
                        if(v.isEmpty())v=k.equals("Default")&&!defaultValue.isEmpty()?defaultValue:"0/1";
                        f.setAttribute(k,value(v,size));
                    }
                    // ModeFrom and ModeTo are rescaled to the master channel's size, which
                    // resolveSize finds from the longest matching key, not to this channel's size.
                    String mode=reference(map,f.getAttribute("ModeMaster"));
                    if(!mode.isEmpty()){
                        int modeSize=resolveSize(sizes,mode);f.setAttribute("ModeMaster",mode);
                        for(String k:new String[]{"ModeFrom","ModeTo"})f.setAttribute(k,value(f.getAttribute(k).isEmpty()?"0/1":f.getAttribute(k),modeSize));
                    }
                    // Only ChannelSets without children may appear under a function; anything else
                    // aborts the import.
                    for(Element sub:FixtureProject.children(f,null)){
                        if(!sub.getTagName().equals("ChannelSet"))throw new IOException("Unsupported control object: "+sub.getTagName());
                        if(!FixtureProject.children(sub,null).isEmpty())throw new IOException("Unsupported nested ChannelSet control data");
                        String d=sub.getAttribute("DMXFrom");
                        // An empty DMXFrom copies the function's DMXFrom, which is already
                        // converted, so it is not rescaled a second time.
                        sub.setAttribute("DMXFrom",d.isEmpty()?f.getAttribute("DMXFrom"):value(d,size));
                        // HasPhysical is "No" only when both PhysicalFrom and PhysicalTo are
                        // absent.
                        sub.setAttribute("HasPhysical",!sub.hasAttribute("PhysicalFrom")&&!sub.hasAttribute("PhysicalTo")?"No":"Yes");
                    }
                }
            }
            // Relation ends are rewritten to imported names; an end missing from this mode's map
            // throws.
            for(Element rel:FixtureProject.children(FixtureProject.child(dmxMode,"Relations"),"Relation"))
                for(String k:new String[]{"Master","Follower"})rel.setAttribute(k,reference(map,rel.getAttribute(k)));
        }
        FixtureProject project=FixtureProject.fromNative(FixtureProject.xml(doc),true);
        // The shared-offsets flag is stored only when some GeometryReference had more than one
        // Break.
        project.data.put("gdtf_import_notice",NOTICE);
        if(shared)project.data.put("gdtf_shared_offsets",true);
        return project;
    }
    /**
     * Mutates type: Breaks gain DMXPatch and channels gain BYTES attributes. Returns mode Name
     * mapped to its highest used address, or 0 when the mode can't be laid out. Duplicate geometry
     * names throw out of the method; per-mode errors do not.
     */
    static Map<String,Integer> footprints(Element type)throws Exception{
        Element g=FixtureProject.required(type,"Geometries");
        Map<String,Element> geometries=new HashMap<>();
        NodeList nodes=g.getElementsByTagName("*");
        for(int i=0;i<nodes.getLength();i++){
            Element e=(Element)nodes.item(i);
            // Breaks are kept out of the name map; only elements that have a Name are checked for
            // duplicates.
            if(e.getTagName().equals("Break"))e.setAttribute("DMXPatch",address(e.getAttribute("DMXOffset")));
            else if(e.hasAttribute("Name")&&geometries.put(e.getAttribute("Name"),e)!=null)throw new IOException("Duplicate geometry");
        }
        Map<String,Integer> out=new LinkedHashMap<>();
        for(Element mode:FixtureProject.children(FixtureProject.required(type,"DMXModes"),"DMXMode")){
            int footprint=0;
            // Any failure inside a mode only sets that mode's footprint to 0.
            try{
                Map<String,List<Integer>> offsets=new HashMap<>();
                List<Element> channels=FixtureProject.children(FixtureProject.required(mode,"DMXChannels"),"DMXChannel");
            for(Element ch:channels){
                String o=ch.getAttribute("Offset");
                if(o.isEmpty()||o.equals("None"))continue;
                // DMXBreak must be empty, "1" or "Overwrite"; any other break is rejected.
                if(!ch.getAttribute("DMXBreak").matches("1?|Overwrite"))throw new IOException("Multiple DMX breaks");
                String[] bytes=o.split(",");
                if(bytes.length>FixtureProject.BYTES.length)throw new IOException("Unsupported DMX resolution");
                // Addresses are grouped by geometry name so the scan can shift them per instance.
                List<Integer> list=offsets.computeIfAbsent(ch.getAttribute("Geometry"),k->new ArrayList<>());
                for(int i=0;i<bytes.length;i++){
                    String value=address(bytes[i].trim());
                    list.add(Integer.parseInt(value));
                    ch.setAttribute(FixtureProject.BYTES[i],value);
                }
            }
                Set<Integer> used=new HashSet<>();
                Set<String> names=new HashSet<>();
                // The scan starts at the mode's root geometry with zero shift; an unknown root
                // gives null, which throws, and the footprint becomes 0.
                scanFootprint(geometries.get(mode.getAttribute("Geometry")),geometries,offsets,channels,used,names,0,0,new HashSet<>());
                // The highest address is the footprint, not the count: channels at 1, 2 and 5 give
                // 5. The mode scores 0 unless every geometry holding offsets was reached.
                if(!used.isEmpty()&&names.containsAll(offsets.keySet()))footprint=Collections.max(used);
            }catch(Exception ignored){footprint=0;}
            out.put(mode.getAttribute("Name"),footprint);
        }
        return out;
    }
    private static void scanFootprint(Element n,Map<String,Element> geometries,Map<String,List<Integer>> offs,List<Element> channels,Set<Integer> used,Set<String> all,int shift,int depth,Set<Element> path)throws Exception{
        // path holds the elements on the current recursion chain, so a reference cycle or nesting
        // deeper than 64 fails.
        if(n==null||depth>64||!path.add(n))throw new IOException("Invalid geometry tree");
        if(n.getTagName().equals("GeometryReference")){
            Element target=geometries.get(n.getAttribute("Geometry"));
            if(target==null)throw new IOException("Missing geometry reference");
            // A reference adds FixtureProject.referenceShift to the running shift and scans the
            // target in its place.
            scanFootprint(target,geometries,offs,channels,used,all,shift+FixtureProject.referenceShift(n,target,channels,true),depth+1,path);
        }else{
            all.add(n.getAttribute("Name"));
            // Offsets 1 and 2 reached through two references with shifts 0 and 2 occupy 1–4; a
            // shifted address above 512 or one used twice throws.
            for(int offset:offs.getOrDefault(n.getAttribute("Name"),Collections.emptyList())){int value=offset+shift;if(value>512||!used.add(value))throw new IOException("Conflicting DMX addresses");}
            for(Element c:FixtureProject.children(n,null))if(!c.getTagName().equals("Break"))scanFootprint(c,geometries,offs,channels,used,all,shift,depth+1,path);
        }
        // Removing the element on the way out lets separate references reach the same geometry
        // without being seen as a cycle.
        path.remove(n);
    }
    /**
     * Only the "ColorAdd_" prefix (9 characters) is rewritten: "ColorAdd_R" becomes "ColorRGB_R",
     * and any other name is returned unchanged.
     */
    static String attribute(String s){return s.startsWith("ColorAdd_")?"ColorRGB_"+s.substring(9):s;}
    /**
     * An empty link stays empty; a non-empty link missing from the map throws.
     */
    static String reference(Map<String,String> m,String s)throws IOException{if(s.isEmpty())return "";String r=m.get(s);if(r==null)throw new IOException("Unresolved GDTF channel/function link: "+s);return r;}
    // Longest channel key that equals the master or prefixes it
    static int resolveSize(Map<String,Integer> m,String master)throws IOException{String best="";for(String k:m.keySet())if((master.equals(k)||master.startsWith(k+"."))&&k.length()>best.length())best=k;if(best.isEmpty())throw new IOException("Unresolved ModeMaster: "+master);return m.get(best);}
    static String address(String s)throws IOException{
        // An empty offset becomes address "1".
        if(s.isEmpty())return "1";
        // The form "u.a" means (u-1)*512+a, so "1.10" gives 10 and "2.1" gives 513, which is
        // rejected. Forms with three or more parts fail to parse, and results outside 1–512 are
        // rejected.
        try{long a;String[] p=s.split("\\.");if(p.length==2)a=(Long.parseLong(p[0])-1)*512+Long.parseLong(p[1]);else a=Long.parseLong(s);if(a<1||a>512)throw new Exception();return ""+a;}
        catch(Exception e){throw new IOException("Only DMX addresses 1–512 in one break are supported: "+s);}
    }
    // Converts a GDTF "value/bytes" DMX value to the given byte count
    static String value(String s,int bytes)throws IOException{
        // "v/n" means a value v in n bytes (1–4). A wider source drops low bytes ("65535/2" to 1
        // byte gives 255). A narrower source with an "s" suffix pads zero low bytes ("255/1s" to 2
        // gives 65280). Otherwise the source bytes repeat ("128/1" to 2 gives 32896).
        try{String[] p=s.split("/");if(p.length!=2)throw new Exception();boolean starting=p[1].endsWith("s");int sourceBytes=Integer.parseInt(p[1].replace("s",""));long v=Long.parseLong(p[0]);if(sourceBytes<1||sourceBytes>4||v<0||v>FixtureProject.max(sourceBytes))throw new Exception();long out=0;if(sourceBytes>=bytes)out=v>>(sourceBytes-bytes)*8;else if(starting)out=v<<(bytes-sourceBytes)*8;else for(int i=0;i<bytes;i++)out=(out<<8)|((v>>(sourceBytes-1-(i%sourceBytes))*8)&255);return FixtureProject.hex(out,bytes);}
        catch(Exception e){throw new IOException("Invalid GDTF DMX value: "+s);}
    }
}
