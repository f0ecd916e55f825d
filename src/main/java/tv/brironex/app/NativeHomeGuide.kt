/*
 * Draws a TV programme guide: one row per channel, each with a logo cell and a strip that paints
 * programme blocks over a 3-hour visible slice of a 24-hour window, plus a time ruler, a red now
 * line and a header describing the selected programme. set() loads a group's channels and resets
 * the window and selection. Programme arrays arrive later through progs(), requested in batches by
 * the debounced asker around the selected row. The Strip, Ruler and header read the shared state
 * (items, progs, sel, selT, viewStart) while drawing, so each change ends with redraw() or
 * header(). Left and right keys move selT between programmes through step(), and the ticker
 * repaints every 30 seconds while the page is shown.
 */
package tv.brironex.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.text.TextPaint
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.max
import kotlin.math.min

import org.json.JSONArray
import org.json.JSONObject

class NativeHomeGuide(h: NativeHome) : NativeHomePage(h) {
  private val MATCH=ViewGroup.LayoutParams.MATCH_PARENT
  private val WRAP=ViewGroup.LayoutParams.WRAP_CONTENT
  private val WHITE=Color.WHITE
  private val GREY=Color.parseColor("#B3FFFFFF")
  private val DEF=Color.parseColor("#232738")
  private val WIN=3*60*60*1000L                  // visible window: 3 hours
  /**
   * Half an hour: the spacing of ruler labels and the step used by step() when a row has no
   * programmes.
   */
  private val HALF=30*60*1000L
  private val hm=SimpleDateFormat("HH:mm",Locale.FRANCE)
  private var grp=""; private var groups=JSONArray()
  private val items=ArrayList<JSONObject>()
  /**
   * Keyed by channel id; each entry is an array of [start ms, end ms, title, description]. An
   * empty array means the reply carried no data, and an absent key means nothing has arrived yet.
   */
  private val progs=HashMap<String,JSONArray>()
  private val asked=HashSet<Int>()                 // rows already requested (by position)
  /**
   * viewStart is the left edge of the visible slice, windowStart/windowEnd bound the 24-hour
   * window, and selT is the selected instant; the selected programme is the one containing selT on
   * row sel.
   */
  private var viewStart=0L; private var windowStart=0L; private var windowEnd=0L; private var selT=0L; private var sel=0; private var rowFocus=false; private var epg=true
  /**
   * True while the page is shown; the ticker and the asker do nothing when it is false.
   */
  private var on=false
  private val tints=HashMap<String,Int>()          // per-channel color from logo, computed once at load

  override val view = FrameLayout(h.act)
  private val hGrp = h.text(10.5f, h.RED, h.bold)
  private val hTitle = h.text(21f, WHITE, h.bold).apply { maxLines=2; ellipsize=TextUtils.TruncateAt.END }
  private val hTime = h.text(11f, GREY, h.bold)
  private val hDesc = h.text(10.8f, Color.parseColor("#CCFFFFFF")).apply { maxLines=2; ellipsize=TextUtils.TruncateAt.END; setLineSpacing(h.uf(2f),1f) }
  private val hLogo = ImageView(h.act).apply { scaleType=ImageView.ScaleType.FIT_CENTER }
  private val hLogoBox = FrameLayout(h.act)
  private val hName = h.text(13f, WHITE, h.bold).apply { gravity=Gravity.CENTER; maxLines=2; ellipsize=TextUtils.TruncateAt.END }
  private val nowLine = View(h.act).apply { setBackgroundColor(Color.parseColor("#E6D62828")) }
  private val empty = h.text(12.5f, GREY, h.medium).apply { gravity=Gravity.CENTER; visibility=View.GONE }
  /**
   * Uses the same stripX and pxPerMs() as the strips, so its labels line up with the programme
   * blocks below.
   */
  private inner class Ruler : View(h.act) {
    private val tp = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { typeface=h.bold }
    private val bg = Paint(Paint.ANTI_ALIAS_FLAG)
    override fun onDraw(c: Canvas) {
      tp.textSize = h.uf(10.5f)
      val y = height*.68f
      val now=System.currentTimeMillis(); val x=stripX.toFloat(); val pp=pxPerMs()
      tp.color=WHITE
      // day label (left)
      val dayLabel = if (viewStart + WIN/2 < dayEnd(now)) "Aujourd'hui" else SimpleDateFormat("EEEE d",Locale.FRANCE).format(Date(viewStart+WIN/2)).replaceFirstChar{it.uppercase()}
      c.drawText(dayLabel, h.uf(30f), y, tp)
      // half-hour labels (skipped next to the now pill) and the now pill
      val nx=x+(now-viewStart)*pp
      val ns=hm.format(Date(now))
      val nw=tp.measureText(ns)
      val inWin = now>=viewStart && now<viewStart+WIN
      tp.color=GREY
      // Rounds viewStart up to the next half hour: 14:10 gives 14:30, and 14:30 stays 14:30
      // because of the -1.
      var t=((viewStart+HALF-1)/HALF)*HALF
      while(t<viewStart+WIN){
        val tx=x+(t-viewStart)*pp
        val lbl=hm.format(Date(t))
        // A label is dropped when it lies within the pill width plus 26 units of the now position,
        // so it cannot overlap the pill.
        if(!inWin || Math.abs(tx-nx)>nw+h.uf(26f)) c.drawText(lbl,tx,y,tp)
        t+=HALF
      }
      if(inWin){
        val pad=h.uf(7f)
        // The pill is centred on the now position but clamped so it never starts left of the
        // strip.
        val bx=(nx-nw/2-pad).coerceAtLeast(x)
        bg.color=h.RED
        c.drawRoundRect(bx, height*.16f, bx+nw+pad*2, height*.9f, h.uf(8f), h.uf(8f), bg)
        tp.color=WHITE
        c.drawText(ns,bx+pad,y,tp)
      }
    }
  }
  private val ruler = Ruler()

  private val stripW get()=h.u(776f)             // visible block strip width
  /**
   * Matches the row layout: 30 padding plus the 118 logo cell plus the 6 strip margin gives 154.
   */
  private val stripX get()=h.u(154f)            // strip start (after logo col)
  /**
   * 776 units spread over 10,800,000 ms.
   */
  private fun pxPerMs()=stripW.toFloat()/WIN
  /**
   * Scales the HSV value by f, capped at 1, leaving hue and saturation unchanged.
   */
  private fun light(c:Int,f:Float):Int{val hsv=FloatArray(3); Color.colorToHSV(c,hsv); hsv[2]=(hsv[2]*f).coerceAtMost(1f); return Color.HSVToColor(hsv)}
  /**
   * Returns the programme containing t, else the first one ending after t, else the last one. With
   * [10:00-11:00, 12:00-13:00], t=11:30 gives index 1, and t=14:00 also gives 1 as the fallback.
   */
  private fun idx(a:JSONArray,t:Long):Int{var fb=-1; for(i in 0 until a.length()){val p=a.getJSONArray(i); if(t>=p.getLong(0)&&t<p.getLong(1))return i; if(fb<0&&p.getLong(1)>t)fb=i}; return if(fb<0)a.length()-1 else fb}
  /**
   * Null when the row is out of range, has no entry yet or has an empty array.
   */
  private fun progAt(pos:Int):JSONArray?{
    val a=progs[items.getOrNull(pos)?.optString("id")?:return null]?:return null
    return if(a.length()==0)null else a.optJSONArray(idx(a,selT))
  }
  /**
   * 23:59:59 of the same local day; the milliseconds of n are kept.
   */
  private fun dayEnd(n:Long):Long=java.util.Calendar.getInstance().apply{timeInMillis=n;set(java.util.Calendar.HOUR_OF_DAY,23);set(java.util.Calendar.MINUTE,59);set(java.util.Calendar.SECOND,59)}.timeInMillis

  /**
   * Only attached strips are invalidated; other rows repaint when they are bound.
   */
  private fun redraw(){ for(i in 0 until rows.childCount){ (rows.getChildViewHolder(rows.getChildAt(i)) as? RowHolder)?.strip?.invalidate() }; ruler.invalidate(); placeNow() }
  /**
   * Looks at rows sel-4..sel+10, clamped to the list. If any row is neither asked nor loaded, it
   * marks the whole range as asked and sends it as "a|b", for example "0|12" for sel=2. An asked
   * row is not asked again until set() clears the set.
   */
  private val asker=Runnable{ if(!on||items.isEmpty())return@Runnable; val a=max(0,sel-4); val b=min(items.size-1,sel+10); var need=false; for(i in a..b) if(i !in asked && !progs.containsKey(items[i].optString("id"))){need=true;break}; if(need){ for(i in a..b)asked.add(i); h.js("gprogs","$a|$b") } }
  private fun floor30(t:Long)=(t/HALF)*HALF
  /**
   * Moving left snaps viewStart back to t's half hour, but not before windowStart. Moving right
   * advances the view by an hour while t is in its last half hour: with viewStart 14:00 and t
   * 16:40, viewStart becomes 15:00.
   */
  private fun show(t:Long){ if(t<viewStart) viewStart=max(windowStart,floor30(t)); while(t>viewStart+WIN-HALF && viewStart+WIN<windowEnd) viewStart+=2*HALF; redraw() }
  /**
   * With no programmes, selT moves in half hours. Left opens the drawer once selT would fall
   * before now, since selT-HALF<now-HALF is the same as selT<now; right stops before windowEnd.
   */
  private fun step(d:Int){ val a=progs[items.getOrNull(sel)?.optString("id")?:return]; val now=System.currentTimeMillis(); if(a==null||a.length()==0){ if(d<0){ if(selT-HALF<now-HALF) groupsDrawer() else{ selT-=HALF; show(selT) } } else if(selT+HALF<windowEnd){ selT+=HALF; show(selT) }; header(); return }
    // In a gap idx gives the next programme, the one the header shows, so Right goes to it.
    val k=idx(a,selT); val i=if(d>0&&selT<a.getJSONArray(k).getLong(0)) k else k+d
    // moving left past the first reachable programme opens the categories
    if(i<0||(d<0&&a.getJSONArray(i).getLong(1)<=now)){groupsDrawer();return}
    if(i>=a.length())return
    val p=a.getJSONArray(i); if(p.getLong(0)>=windowEnd)return
    // Puts selT one minute into the programme, starting from windowStart if it began earlier,
    // capped at end-1. A programme from 13:45 with windowStart 14:00 gives selT 14:01.
    selT=(max(p.getLong(0),windowStart)+60_000L).coerceAtMost(p.getLong(1)-1L); show(max(p.getLong(0),windowStart)); header() }
  private fun playSelected(){ val chan=items.getOrNull(sel)?:return; val p=progAt(sel); val now=System.currentTimeMillis()
    // A programme that is not airing now sends "gprog" with the id and start; an airing programme,
    // or no programme at all, sends "gplay".
    if(p!=null&&(now<p.getLong(0)||now>=p.getLong(1))) h.js("gprog","${chan.optString("id")}|${p.getLong(0)}") else h.js("gplay",chan.optString("id")) }
  /**
   * The list is a "Catégories" header entry followed by the groups; a pick sends "ggroup" with
   * that entry's id.
   */
  private fun groupsDrawer(){ val g=JSONArray().put(JSONObject().put("h","Catégories")); for(i in 0 until groups.length())g.put(groups.getJSONObject(i)); h.openDrawer(g,grp,body){h.js("ggroup",it.optString("id"))} }
  /**
   * Reposts itself every 30 s until on is false or shown() removes it.
   */
  private val ticker=object:Runnable{override fun run(){ if(!on)return; redraw(); if(rowFocus)header(); h.main.postDelayed(this,30_000L)}}
  /**
   * Placed by translationX inside stripArea, which uses the same x origin as the strips.
   */
  private fun placeNow(){ val now=System.currentTimeMillis(); if(now<viewStart||now>=viewStart+WIN||items.isEmpty()){nowLine.visibility=View.GONE;return}; nowLine.visibility=View.VISIBLE; nowLine.translationX=(stripX+(now-viewStart)*pxPerMs()) }

  private val rowAdapter=RowAdapter()
  private val body = FrameLayout(h.act)
  /**
   * The alignment settings keep the selected row near 40% of the height.
   */
  private val rows = VerticalGridView(h.act).apply { id=View.generateViewId(); setNumColumns(1); setItemSpacing(h.u(5f)); setItemAnimator(null); clipToPadding=false; setPadding(0,h.u(4f),0,h.u(30f)); windowAlignment=VerticalGridView.WINDOW_ALIGN_BOTH_EDGE; windowAlignmentOffsetPercent=40f }

  init{
    view.background=h.grad(GradientDrawable.Orientation.TL_BR,"#FF171A2E","#FF0B0D16","#FF07080D")
    // The top margins stack the layout: info panel at 80, ruler at 190, rows at 220.
    view.addView(body,h.lp(MATCH,MATCH))
    // left info panel: group, title, time and description
    val infoCol=h.col()
    infoCol.addView(hGrp)
    infoCol.addView(hTitle,h.llp(MATCH,WRAP,5f))
    infoCol.addView(hTime,h.llp(WRAP,WRAP,6f))
    infoCol.addView(hDesc,h.llp(MATCH,WRAP,6f))
    body.addView(infoCol,h.lp(h.u(640f),WRAP,Gravity.TOP or Gravity.START).apply{topMargin=h.u(80f); marginStart=h.u(30f)})
    // fixed logo panel, tinted from the channel logo
    hLogoBox.addView(hName,h.lp(h.u(150f),WRAP,Gravity.CENTER))    // channel name, hidden once the logo loads
    hLogoBox.addView(hLogo,h.lp(h.u(120f),h.u(60f),Gravity.CENTER))
    hLogoBox.visibility=View.INVISIBLE
    body.addView(hLogoBox,h.lp(h.u(170f),h.u(92f),Gravity.TOP or Gravity.END).apply{topMargin=h.u(84f); marginEnd=h.u(30f)})
    // time ruler above the rows
    body.addView(ruler,h.lp(MATCH,h.u(26f),Gravity.TOP).apply{topMargin=h.u(190f)})
    rows.adapter=rowAdapter
    // up from the first row goes to the bar; down on the last row is consumed
    rows.setOnUnhandledKeyListener{e->
      if(e.action!=KeyEvent.ACTION_DOWN)false else when(e.keyCode){
        KeyEvent.KEYCODE_DPAD_UP-> if(rows.selectedPosition>0) false else {h.focusBar(); true}
        // Returning true on the last row consumes Down, so focus stays in the list.
        KeyEvent.KEYCODE_DPAD_DOWN-> rows.selectedPosition>=items.size-1
        else->false } }
    // rows with the now line and the empty message over them
    val stripArea=FrameLayout(h.act)
    stripArea.addView(rows,h.lp(MATCH,MATCH))
    stripArea.addView(nowLine,h.lp(h.u(1.6f).coerceAtLeast(2),MATCH))  // red time line over blocks
    stripArea.addView(empty,h.lp(MATCH,WRAP,Gravity.TOP).apply{topMargin=h.u(60f)})
    body.addView(stripArea,h.lp(MATCH,MATCH).apply{topMargin=h.u(220f)})
  }
  private inner class Strip:View(h.act){
    var pos=-1; var tint=DEF
    private val bg=Paint(Paint.ANTI_ALIAS_FLAG)
    private val tp=TextPaint(Paint.ANTI_ALIAS_FLAG).apply{typeface=h.bold}
    private val sp=TextPaint(Paint.ANTI_ALIAS_FLAG).apply{typeface=h.medium}
    /**
     * All rows use the shared viewStart and pxPerMs(), so blocks line up vertically across
     * channels.
     */
    override fun onDraw(c:Canvas){
      val chan=items.getOrNull(pos)?:return
      val a=progs[chan.optString("id")]; val w=width.toFloat(); val ht=height.toFloat()
      val fo=rowFocus&&pos==sel; val now=System.currentTimeMillis()
      val br=h.uf(2.5f); val rad=h.uf(8f); val pad=h.uf(10f)
      val pp=pxPerMs(); tp.textSize=h.uf(11.5f); sp.textSize=h.uf(9.2f)
      // Shows a single full-width block. It reads "Chargement du guide…" only while no entry
      // exists, the guide is enabled and the item's "e" field is 1.
      if(a==null||a.length()==0){
        bg.color=if(fo)WHITE else Color.parseColor("#14FFFFFF")
        c.drawRoundRect(0f,0f,w,ht,rad,rad,bg)
        tp.color=if(fo)Color.BLACK else GREY
        c.drawText(if(a==null&&epg&&chan.optInt("e")==1)"Chargement du guide…" else "Guide des programmes non disponible",pad,ht*.6f,tp)
        return
      }
      for(i in 0 until a.length()){
        val p=a.getJSONArray(i); val s=p.getLong(0); val e=p.getLong(1)
        if(e<=viewStart||s>=viewStart+WIN)continue
        // Blocks are clipped to the strip, and br is subtracted as a gap. With viewStart 14:00, a
        // 14:00-15:00 programme spans 0 to a third of the width, minus br.
        val l=((s-viewStart)*pp).coerceAtLeast(0f); val r=((e-viewStart)*pp).coerceAtMost(w)-br
        // Blocks under 4 units are skipped, and text is drawn only when the inner width is at
        // least 18.
        val bw=r-l; if(bw<h.uf(4f))continue
        val isSel=fo&&selT>=s&&selT<e
        val cur=now in s until e
        // Priority: the selected programme is white, the airing one is the tint brightened by
        // 1.45, and the rest use the plain tint.
        bg.color=when{isSel->WHITE; cur->light(tint,1.45f); else->tint}
        c.drawRoundRect(l,0f,r,ht,rad,rad,bg)
        val tw=bw-pad*2f
        if(tw<h.uf(18f))continue
        tp.color=if(isSel)Color.BLACK else WHITE
        c.drawText(TextUtils.ellipsize(p.optString(2),tp,tw,TextUtils.TruncateAt.END).toString(),l+pad,ht*.45f,tp)
        sp.color=if(isSel)Color.parseColor("#99000000") else GREY
        c.drawText(TextUtils.ellipsize("${hm.format(Date(s))} - ${hm.format(Date(e))}",sp,tw,TextUtils.TruncateAt.END).toString(),l+pad,ht*.8f,sp)
      }
    }
  }
  private inner class RowAdapter:RecyclerView.Adapter<RowHolder>(){
    override fun getItemCount()=items.size
    override fun onCreateViewHolder(p:ViewGroup,t:Int):RowHolder{
      val box=h.row(); box.isFocusable=true; box.layoutParams=ViewGroup.LayoutParams(MATCH,h.u(50f)); box.setPadding(h.u(30f),0,h.u(30f),0)
      val cell=FrameLayout(h.act)
      val logo=ImageView(h.act).apply{scaleType=ImageView.ScaleType.FIT_CENTER}
      val name=h.text(10.5f, WHITE, h.bold).apply{gravity=Gravity.CENTER; maxLines=2; ellipsize=TextUtils.TruncateAt.END}
      cell.addView(logo,h.lp(h.u(84f),h.u(36f),Gravity.CENTER))
      cell.addView(name,h.lp(MATCH,WRAP,Gravity.CENTER).apply{marginStart=h.u(6f); marginEnd=h.u(6f)})  // hidden once the logo loads
      val strip=Strip()
      box.addView(cell,LinearLayout.LayoutParams(h.u(118f),MATCH))
      box.addView(strip,LinearLayout.LayoutParams(0,MATCH,1f).apply{marginStart=h.u(6f)})
      val holder=RowHolder(box,cell,logo,name,strip)
      // rowFocus is set before redraw(), so the highlight follows focus. On gaining focus, sel
      // takes the holder position, then the header updates and a programme request is scheduled.
      box.setOnFocusChangeListener{_,f->rowFocus=f; if(f){h.lastFocus=box; val pos=holder.adapterPosition; if(pos>=0){sel=pos}; header(); ask()}
        holder.cell.foreground=if(f)h.pill(Color.TRANSPARENT,h.uf(8f),WHITE,h.u(1.6f).coerceAtLeast(2)) else null
        redraw() }
      box.setOnKeyListener{_,k,e->
        if(e.action!=KeyEvent.ACTION_DOWN)false
        else when(k){
          // Left and right are always consumed, even when step() changes nothing.
          KeyEvent.KEYCODE_DPAD_LEFT->{step(-1);true}
          KeyEvent.KEYCODE_DPAD_RIGHT->{step(1);true}
          else->false } }
      box.setOnClickListener{playSelected()}
      return holder
    }
    override fun onBindViewHolder(x:RowHolder,i:Int){
      val c=items[i]
      x.item=c; x.strip.pos=i
      val logo=c.optString("l")
      // Tints are keyed by logo string, so channels sharing a logo share a tint.
      val tint=tints[logo]?:DEF
      x.strip.tint=tint
      x.cell.background=h.pill(tint, h.uf(8f))
      x.name.text=c.optString("t"); x.name.visibility=View.VISIBLE      // fallback name until the logo loads
        // The load callback checks x.item===c, so a recycled holder bound to another channel is
        // left alone. The tint is computed at most once per logo.
        if(logo.isEmpty()){ x.logo.tag=""; x.logo.setImageDrawable(null) }
        else h.load(x.logo,logo,h.u(100f),false){ if(x.item===c) x.name.visibility=View.GONE; if(x.item===c && logo !in tints){ tints[logo]=nhTint((x.logo.drawable as? BitmapDrawable)?.bitmap); x.strip.tint=tints[logo]!!; x.cell.background=h.pill(x.strip.tint,h.uf(8f)); x.strip.invalidate() } }
      x.strip.invalidate()
    }
  }
  /**
   * item records which channel object the holder was last bound to, for the identity check after
   * an image load.
   */
  private inner class RowHolder(val box:LinearLayout,val cell:FrameLayout,val logo:ImageView,val name:TextView,val strip:Strip):RecyclerView.ViewHolder(box){var item:JSONObject?=null}

  private fun header(){
    val chan=items.getOrNull(sel); val n=grp.uppercase(Locale.FRANCE)
    hGrp.text=n
    if(chan==null){hTitle.text="";hTime.text="";hDesc.text="";hLogoBox.visibility=View.INVISIBLE;return}
    val p=progAt(sel)
    val logo=chan.optString("l")
    hLogoBox.visibility=View.VISIBLE; hLogoBox.background=h.pill(tints[logo]?:DEF,h.uf(12f))
    hName.text=chan.optString("t"); hName.visibility=View.VISIBLE
    h.load(hLogo,logo,h.u(150f),false){hName.visibility=View.GONE}
    // The unavailable message appears only once an entry for the channel exists; before that the
    // time line is blank.
    if(p==null){hTitle.text=chan.optString("t");hTime.text=if(progs.containsKey(chan.optString("id")))"Guide des programmes non disponible" else "";hDesc.text="";return}
    val s=p.getLong(0); val e=p.getLong(1); val now=System.currentTimeMillis()
    hTitle.text=p.optString(2)
    // Duration in whole minutes: 20:50-22:35 gives 105 min.
    hTime.text="${chan.optString("t")}   ·   ${hm.format(Date(s))} - ${hm.format(Date(e))}   ·   ${(e-s)/60000} min" + if(now in s until e)"   ·   En cours" else ""
    hDesc.text=p.optString(3)
  }
  /**
   * Debounced by 160 ms, so fast scrolling through rows sends a single request.
   */
  private fun ask(){h.main.removeCallbacks(asker); h.main.postDelayed(asker,160)}
  fun set(j:JSONObject){
    grp=j.optString("g"); groups=j.optJSONArray("groups")?:JSONArray(); epg=j.optInt("epg",1)==1
    val its=j.optJSONArray("items")?:JSONArray(); val cur=j.optString("cur")
    // Clearing progs and asked means every row of the new group is requested again.
    items.clear(); for(i in 0 until its.length())items.add(its.getJSONObject(i)); progs.clear(); asked.clear()
    // 24-hour window starting at the current half hour
    val now=System.currentTimeMillis(); viewStart=floor30(now); windowStart=viewStart; windowEnd=floor30(now)+24*60*60*1000L; selT=now
    // Falls back to row 0 when cur is not found, since indexOfFirst returns -1.
    sel=max(0,items.indexOfFirst{it->it.optString("id")==cur})
    rowAdapter.notifyDataSetChanged()
    rows.selectedPosition=sel; empty.visibility=if(items.isEmpty())View.VISIBLE else View.GONE; empty.text="Aucune chaîne dans cette catégorie."
    header(); redraw(); ask(); if(on&&h.orphan())focusFirst()
  }
  /**
   * Replies for a different group are dropped. A channel with no array in the reply gets an empty
   * one, meaning no data.
   */
  fun progs(j:JSONObject){ if(j.optString("g")!=grp)return; val p=j.optJSONObject("p")?:return; p.keys().forEach{progs[it]=p.optJSONArray(it)?:JSONArray()}; redraw(); header() }
  /**
   * The asker is cancelled here and is only scheduled again by later focus changes or set().
   */
  override fun shown(on:Boolean){this.on=on; h.main.removeCallbacks(ticker); h.main.removeCallbacks(asker); if(on){h.main.postDelayed(ticker,30_000L);redraw()}}
  override fun focusFirst()=if(items.isNotEmpty())rows.requestFocus() else false
  /**
   * While focus is below the first row, Back jumps to row 0 and is consumed; otherwise it passes
   * on.
   */
  override fun back():Boolean{if(rows.hasFocus()&&rows.selectedPosition>0){rows.selectedPosition=0; rows.requestFocus(); return true}; return false}
}
