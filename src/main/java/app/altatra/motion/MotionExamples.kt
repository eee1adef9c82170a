/*
 * Builds one of three ready-made animation scenes by creating vector objects, attaching keyframe
 * tracks and path morphs, and parenting parts under group controllers. Objects are appended to a
 * local list as they are created, and every later change made with copy or keyed has to be written
 * back into that list by object id, or it is lost. Some steps read objects back from the list to
 * build on earlier keys. After the chosen branch, an optional camera is added, all key and morph
 * times are rescaled, and the scene is validated.
 */
package app.altatra.motion

import app.altatra.designsystem.AppStrings
import app.altatra.engine.Easing
import app.altatra.engine.MotionMorphKey
import app.altatra.engine.MotionObject
import app.altatra.engine.MotionProperty
import app.altatra.engine.MotionScene
import app.altatra.engine.VectorKind
import app.altatra.engine.VectorNode
import java.util.UUID
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

object MotionExamples {
    /**
     * Indexed by the scene number passed to create; the scene title is taken from here after
     * clamping that number to 0..2.
     */
    val names = listOf("Kawaii character studio", "Cosmic journey", "Living typography")

    /**
     * Scene 0 is the character, scene 1 is the space flight, and any other value builds the
     * typography scene.
     */
    fun create(which: Int): MotionScene {
        // Pre-incremented in obj, so ids run 1, 2, 3… in creation order; the id-range reparenting
        // after the head controller depends on this.
        var nextId = 0L
        val objects = mutableListOf<MotionObject>()
        // Appends the new object at once and returns that snapshot, and fill is narrowed with
        // toInt to a packed Int colour. Later copies and keys are separate values that must go
        // back through add or keys.
        fun obj(name: String, kind: VectorKind, x: Float, y: Float, w: Float, h: Float, fill: Long, parent: Long? = null) = MotionObject(++nextId, AppStrings.text(name), kind, x = x, y = y, width = w, height = h, fill = fill.toInt(), stroke = 0, strokeWidth = 0f, parent = parent).also(objects::add)
        // Applies keyed for each (time, value) pair in order, starting from the object passed in,
        // then swaps that result in by id. Changes made with copy on the argument are therefore
        // kept too.
        fun keys(obj: MotionObject, p: MotionProperty, vararg values: Pair<Long, Float>) { var o = obj; values.forEach { (t,v)-> o = o.keyed(p,t,v) }; objects.replaceAll { if (it.id==o.id) o else it } }
        // Only replaces an existing entry with the same id and never appends, so the object must
        // already have been created through obj.
        fun add(obj: MotionObject) { objects.replaceAll { if (it.id==obj.id) obj else it } }
        var camera: Long? = null
        when (which) {
            0 -> {
                // Positions spread with modulo steps. For example, i=1 gives x=100+233=333 and
                // y=200+193=393, and i=2 gives x=566 and y=586.
                repeat(3){i-> obj("Accent ${i+1}",VectorKind.Star,100f+((i*233)%880),200f+((i*193)%700),24f,24f,0xFFBCA0FF).let { keys(it,MotionProperty.Opacity,0L to .2f,2000L to .8f,4000L to .2f) } }
                add(obj("Spotlight", VectorKind.Ellipse, 540f, 570f, 760f, 760f, 0x33274F87).copy(fillEnd=0x33573488))
                obj("Shadow", VectorKind.Ellipse,540f,900f,380f,50f,0x332B1F66)
                // A zero-sized group that the character parts are parented to, so its Y bob moves
                // them all.
                val body=obj("Character controller",VectorKind.Group,540f,580f,0f,0f,0L)
                keys(body,MotionProperty.Y,0L to 580f,1500L to 555f,3000L to 580f,4000L to 580f)
                add(obj("Body", VectorKind.Ellipse, 0f, 140f, 280f, 310f, 0xFFB68CFF, body.id).copy(fillEnd=0xFF8F66EA.toInt()))
                obj("Belly",VectorKind.Ellipse,0f,150f,150f,170f,0xFFE8D2FF,body.id)
                listOf(-75f,75f).forEach{x-> obj("Paw",VectorKind.Ellipse,x,270f,100f,60f,0xFFC4A0FF,body.id)}
                // Captured before obj runs, so it equals the left ear's id and starts the range of
                // parts that are later moved under the head.
                val earStart=nextId+1; add(obj("Left ear", VectorKind.Path, -155f, -195f, 160f, 240f, 0xFFB68CFF, body.id).copy(nodes=listOf(VectorNode(1,-65f,80f),VectorNode(2,-20f,-120f),VectorNode(3,85f,55f)),closed=true))
                add(obj("Right ear", VectorKind.Path, 155f, -195f, 160f, 240f, 0xFFB68CFF, body.id).copy(nodes=listOf(VectorNode(1,-85f,55f),VectorNode(2,20f,-120f),VectorNode(3,65f,80f)),closed=true))
                obj("Face", VectorKind.Ellipse,0f,-60f,440f,350f,0xFFE4CCFF,body.id)
                // The pivotY copy stays because keys writes this copy back.
                val wave=obj("Waving paw", VectorKind.Ellipse, 180f, 90f, 100f, 230f, 0xFFB68CFF, body.id).copy(pivotY=90f)
                keys(wave,MotionProperty.Rotation,0L to -20f,650L to -80f,1200L to -25f,1800L to -85f,2600L to -20f,4000L to -20f)
                listOf(-85f,85f).forEach{x->
                    val eye=obj(if(x<0)"Left eye"else"Right eye",VectorKind.Ellipse,x,-70f,58f,86f,0xFF241440,body.id); keys(eye,MotionProperty.ScaleY,0L to 1f,1200L to 1f,1350L to .06f,1500L to 1f,3100L to 1f,3250L to .06f,3400L to 1f,4000L to 1f)
                    // Parented to the eye, so the copy replaces the x - 9 placement with the local
                    // offset (-9, -16).
                    add(obj("Eye sparkle", VectorKind.Ellipse, x - 9f, -86f, 15f, 23f, 0xFFFFFFFF, eye.id).copy(x=-9f,y=-16f))
                    // Cheeks sit further out than the eyes: ±85 × 1.55 = ±131.75.
                    obj("Cheek",VectorKind.Ellipse,x*1.55f,-5f,60f,32f,0xFFFF81BC,body.id)
                }
                obj("Nose",VectorKind.Star,0f,-22f,30f,28f,0xFFFC64B7,body.id)
                val smile=obj("Expression", VectorKind.Path, 0f, 28f, 0f, 0f, 0L, body.id).copy(nodes=listOf(VectorNode(1,-38f,0f,outX=-20f,outY=40f),VectorNode(2,38f,0f,20f,40f)),fill=0,stroke=0xFF542352.toInt(),strokeWidth=9f)
                // At 1800 ms every handle's Y is scaled to 20%, which flattens the curve, and it
                // returns to the original nodes at 4000 ms.
                add(smile.copy(morphs=listOf(MotionMorphKey(0L,smile.nodes),MotionMorphKey(1800L,smile.nodes.map{n->n.copy(inY=n.inY*0.2f,outY=n.outY*0.2f)}),MotionMorphKey(4000L,smile.nodes))))
                // Three whiskers per side, mirrored by side. For i=0 the ends are at y -15 and
                // -35, and for i=2 both ends are at y 15.
                listOf(-1f,1f).forEach{side-> repeat(3){i-> add(obj("Whisker",VectorKind.Path,0f,0f,0f,0f,0L,body.id).copy(nodes=listOf(VectorNode(1,side*130f,i*15-15f),VectorNode(2,side*205f,i*25-35f)),stroke=0xFF9674BF.toInt(),strokeWidth=4f)) } }
                // The id of the last whisker, which closes the range that starts at earStart.
                val headEnd=nextId
                // Created after headEnd, so it falls outside the range and stays a child of the
                // body.
                val h=obj("Head controller",VectorKind.Group,0f,0f,0f,0f,0L,body.id).copy(pivotY=-60f); keys(h,MotionProperty.Rotation,0L to -4f,1300L to 5f,2600L to -5f,4000L to -4f)
                // Parts created from the ears up to the whiskers follow the head, except the waving paw
                for(i in objects.indices) if(objects[i].parent==body.id && objects[i].id in earStart..headEnd && objects[i].id!=wave.id) objects[i]=objects[i].copy(parent=h.id)
                // The body is read back from the list because keys at the Y bob replaced it, and
                // using body here would drop those Y keys. ScaleX and ScaleY move in opposite
                // directions to squash and stretch.
                add(objects.first{it.id==body.id}.keyed(MotionProperty.ScaleX,0L,1f).keyed(MotionProperty.ScaleX,1200L,.95f).keyed(MotionProperty.ScaleX,2200L,1.04f).keyed(MotionProperty.ScaleX,4000L,1f).keyed(MotionProperty.ScaleY,0L,1f).keyed(MotionProperty.ScaleY,1200L,1.05f).keyed(MotionProperty.ScaleY,2200L,.96f).keyed(MotionProperty.ScaleY,4000L,1f))
                add(obj("Floating heart", VectorKind.Path, 830f, 750f, 100f, 100f, 0xFFFF4FB3).copy(nodes=listOf(VectorNode(1,0f,40f,-45f,0f,45f,0f),VectorNode(2,40f,-20f,65f,-20f,25f,-55f),VectorNode(3,0f,-18f,15f,-55f,-15f,-55f),VectorNode(4,-40f,-20f,-25f,-55f,-65f,-20f)),closed=true,glow=8f).keyed(MotionProperty.Y,0L,790f).keyed(MotionProperty.Y,2000L,650f).keyed(MotionProperty.Y,4000L,790f).keyed(MotionProperty.ScaleX,0L,.7f).keyed(MotionProperty.ScaleX,2000L,1.1f).keyed(MotionProperty.ScaleX,4000L,.7f).keyed(MotionProperty.ScaleY,0L,.7f).keyed(MotionProperty.ScaleY,2000L,1.1f).keyed(MotionProperty.ScaleY,4000L,.7f))
                keys(obj("Swaying tail",VectorKind.Path,-150f,180f,0f,0f,0L,body.id).copy(fill=0,stroke=0xFFB68CFF.toInt(),strokeWidth=55f,nodes=listOf(VectorNode(1,0f,0f,outX=-180f,outY=80f),VectorNode(2,-200f,-150f,-260f,60f))),MotionProperty.Rotation,0L to -10f,2000L to 18f,4000L to -10f)
                add(obj("Title", VectorKind.Text, 540f, 150f, 0f, 62f, 0xFFFFD2F0).copy(text=AppStrings.text("Hello, creator!")))
            }
            1 -> {
                // Every fourth star is drawn large. The opacity peak falls at 500 + (i%4)·500 ms,
                // so stars 0 and 3 peak at 500 and 2000 ms.
                repeat(14) { i -> val sx=80f+(i*173%920); val sy=80f+(i*263%900); keys(obj("Starlight ${i+1}",VectorKind.Star,sx,sy,if(i%4==0)28f else 12f,if(i%4==0)28f else 12f,0xFFFFEBBA),MotionProperty.Opacity,0L to .3f,(500+(i%4)*500).toLong() to 1f,4000L to .3f) }
                // The gradient angle turns from 20° to 200° over the loop.
                add(obj("Planet", VectorKind.Ellipse, 780f, 310f, 290f, 290f, 0xFF8063FF).copy(fillEnd=0xFFFF78C3.toInt()).keyed(MotionProperty.GradientAngle,0L,20f).keyed(MotionProperty.GradientAngle,4000L,200f))
                add(obj("Planet ring", VectorKind.Ellipse, 780f, 310f, 430f, 100f, 0L).copy(fill=0, stroke=0xFFCCADFF.toInt(), strokeWidth=12f, rotation=-25f, glow=5f))
                add(obj("Moon", VectorKind.Ellipse,200f,760f,155f,155f,0xFFFF7AB9).copy(fillEnd=0xFFCC4DAA.toInt()))
                repeat(4){i->obj("Crater",VectorKind.Ellipse,180f+((i*29)%55),725f+((i*31)%70),20f+i*7,15f+i*7,0x44A43C8F)}
                val rocket=obj("Rocket controller",VectorKind.Group,200f,850f,0f,0f,0L)
                // The stroke set here is replaced by the copy passed to keys on the next line,
                // which also adds glow.
                val path=obj("Flight curve",VectorKind.Path,0f,0f,0f,0f,0L).copy(nodes=listOf(VectorNode(1,200f,850f,outX=100f,outY=350f),VectorNode(2,860f,140f,900f,650f)),fill=0,stroke=0x3345DEEE,strokeWidth=3f)
                // Reveal rising from 0 to 1 draws the curve progressively over the loop.
                keys(path.copy(stroke=0x6654E2FF,strokeWidth=4f,glow=8f),MotionProperty.Reveal,0L to 0f,4000L to 1f)
                // The controller follows the flight curve, so its own position is reset
                add(rocket.copy(parent=null,x=0f,y=0f,rotation=90f,followPath=path.id).keyed(MotionProperty.Progress,0L,0f,Easing.EaseInOut).keyed(MotionProperty.Progress,4000L,1f))
                // Each particle starts later along the path. Progress holds at 0 until i·140 ms,
                // so i=1 starts at 140 ms and i=5 at 700 ms, and opacity peaks 500 ms after that
                // start.
                for(i in 1 until 6){ val size=20f+i*4; val start=(i*140).toLong()
                    add(obj("Stardust $i",VectorKind.Ellipse,0f,0f,size,size,0xFF3FD8F2).copy(followPath=path.id,glow=6f).keyed(MotionProperty.Progress,0L,0f).keyed(MotionProperty.Progress,start,0f).keyed(MotionProperty.Progress,4000L,1f).keyed(MotionProperty.Opacity,0L,0f).keyed(MotionProperty.Opacity,start+500,.6f).keyed(MotionProperty.Opacity,4000L,0f)) }
                add(obj("Rocket hull",VectorKind.Ellipse,0f,0f,110f,220f,0xFF7B5CFF,rocket.id).copy(stroke=0xFFFFF6EC.toInt(),strokeWidth=3f,fillEnd=0xFF3FD8F2.toInt()))
                add(obj("Window",VectorKind.Ellipse,0f,-35f,64f,64f,0xFF2A2140,rocket.id).copy(stroke=0xFF3FD8F2.toInt(), strokeWidth=7f))
                obj("Window highlight",VectorKind.Ellipse,-12f,-48f,15f,20f,0xFFFFF6EC,rocket.id)
                add(obj("Fin",VectorKind.Path,0f,70f,200f,120f,0xFFFC6AB5,rocket.id).copy(nodes=listOf(VectorNode(1,-50f,-30f),VectorNode(2,-100f,70f),VectorNode(3,0f,30f),VectorNode(4,100f,70f),VectorNode(5,50f,-30f)),closed=true))
                val onlyFlame=obj("Animated exhaust",VectorKind.Path,0f,160f,78f,170f,0xFFFF4FB3,rocket.id).copy(nodes=listOf(VectorNode(1,-36f,-55f),VectorNode(2,0f,95f,-25f,30f,25f,30f),VectorNode(3,36f,-55f)),closed=true,glow=12f)
                val stretchFlame=obj("Flame core",VectorKind.Path,0f,145f,38f,110f,0xFFFFF6EC,rocket.id).copy(nodes=listOf(VectorNode(1,-18f,-35f),VectorNode(2,0f,65f,-10f,20f,10f,20f),VectorNode(3,18f,-35f)),closed=true)
                // The core pulses with a 1000 ms half-period, while the outer exhaust uses 700 ms,
                // so the two flames drift out of phase.
                keys(stretchFlame,MotionProperty.ScaleY,0L to .8f,1000L to 1.1f,2000L to .8f,3000L to 1.1f,4000L to .8f)
                keys(onlyFlame,MotionProperty.ScaleY,0L to .7f,700L to 1.3f,1400L to .7f,2100L to 1.3f,2800L to .7f,3500L to 1.3f,4000L to .7f)
                add(obj("Caption", VectorKind.Text, 540f, 125f, 0f, 55f, 0xFFDBD2FF).copy(text=AppStrings.text("Make room for wonder")))
            }
            else -> {
                val backdrop=obj("Living backdrop",VectorKind.Path,540f,520f,800f,800f,0xFF252157).copy(nodes=listOf(VectorNode(1,0f,-350f,-240f,-350f,240f,-350f),VectorNode(2,370f,0f,370f,-220f,370f,220f),VectorNode(3,0f,350f,240f,350f,-240f,350f),VectorNode(4,-370f,0f,-370f,220f,-370f,-220f)),closed=true,fillEnd=0xFF49265E.toInt())
                // At 2000 ms every coordinate and handle is scaled by 0.85 in X and 1.1 in Y,
                // which narrows and heightens the shape, and it returns to the base nodes at 4000
                // ms.
                add(backdrop.copy(morphs=listOf(MotionMorphKey(0L,backdrop.nodes),MotionMorphKey(2000L,backdrop.nodes.map{n->n.copy(x=n.x*0.85f,y=n.y*1.1f,inX=n.inX*0.85f,inY=n.inY*1.1f,outX=n.outX*0.85f,outY=n.outY*1.1f)}),MotionMorphKey(4000L,backdrop.nodes))))
                val orbit=obj("Orbit outline",VectorKind.Ellipse,540f,520f,820f,820f,0L).copy(fill=0,stroke=0xFF3FD8F2.toInt(),strokeWidth=7f,glow=12f)
                // Fully drawn by 2200 ms and then held.
                keys(orbit,MotionProperty.Reveal,0L to 0f,2200L to 1f,4000L to 1f)
                listOf("CREATE","MOVE","SHINE").forEachIndexed{i,word->
                    val y=350f+i*170; val delay=i*350L; val settle=1200+delay
                    val title=obj(if(i==0)"Cyrink title" else word,VectorKind.Text,540f,y,0f,140f,if(i==0)0xFFFF4FB3 else if(i==1)0xFF3FD8F2 else 0xFFFFD264).copy(text=AppStrings.text(word),fillEnd=0xFFB89BFF.toInt(),glow=8f)
                    add(title.keyed(MotionProperty.Y,0L,y+120).keyed(MotionProperty.Y,delay,y+120,Easing.Back).keyed(MotionProperty.Y,settle,y).keyed(MotionProperty.Y,4000L,y).keyed(MotionProperty.ScaleX,0L,.85f).keyed(MotionProperty.ScaleX,settle,1f).keyed(MotionProperty.Glow,0L,2f).keyed(MotionProperty.Glow,2500L,14f).keyed(MotionProperty.Glow,4000L,2f).keyed(MotionProperty.GradientAngle,0L,0f).keyed(MotionProperty.GradientAngle,4000L,180f))
                    val mask=obj("Word mask ${i+1}",VectorKind.Rectangle,540f,y,930f,160f,0L)
                    // The title is re-read from the list, because the add above replaced it with
                    // the keyed version, and then the rectangle created after it is assigned as
                    // its mask.
                    add(objects.first{it.id==title.id}.copy(mask=mask.id))
                }
                add(obj("Subtitle", VectorKind.Text, 540f, 990f, 0f, 32f, 0xFFD6C6FF).copy(text=AppStrings.text("DRAW. MOVE. EXPRESS.")))
                val ctrl=obj("Orbit controller",VectorKind.Group,540f,520f,0f,0f,0L)
                // One full turn over the loop carries every child accent around the centre.
                keys(ctrl,MotionProperty.Rotation,0L to 0f,4000L to 360f)
                repeat(5){i-> val angle=i*PI*2/5; val radius=450f
                    // Five points spaced 72° apart on a radius of 450. For i=1, cos ≈ 0.309 and
                    // sin ≈ 0.951, which gives about (139, 428) in the controller's local space.
                    keys(obj("Accent ${i+1}",VectorKind.Star,cos(angle).toFloat()*radius,radius*sin(angle).toFloat(),32f,32f,if(i%2==0)0xFFFFD264 else 0xFFB89BFF,ctrl.id),MotionProperty.Glow,0L to 3f,2000L to 12f,4000L to 3f) }
            }
        }
        // Only the space scene gets a camera, and cameraId stays null otherwise.
        if(which==1){
            val cam=obj("Camera",VectorKind.Camera,0f,0f,0f,0f,0L)
            // With the pivot at (540, 540), the view zooms out to 0.93 at 2000 ms and back to 1 at
            // 4000 ms.
            add(cam.copy(pivotX=540f,pivotY=540f).keyed(MotionProperty.ScaleX,0L,1f).keyed(MotionProperty.ScaleY,0L,1f).keyed(MotionProperty.ScaleX,2000L,.93f).keyed(MotionProperty.ScaleY,2000L,.93f).keyed(MotionProperty.ScaleX,4000L,1f).keyed(MotionProperty.ScaleY,4000L,1f))
            camera=cam.id
        }
        // Key times are authored over 4 s and stretched to the 6 s scene
        val scene=MotionScene(UUID.randomUUID().toString(),AppStrings.text(names[which.coerceIn(0,2)]),durationMs=6_000,cameraId=camera,objects=objects.map{o->o.copy(tracks=o.tracks.map{t->t.copy(keys=t.keys.map{k->k.copy(timeMs=k.timeMs*3/2)})},morphs=o.morphs.map{k->k.copy(timeMs=k.timeMs*3/2)})})
        // Validated after every object is rewritten, so the checks see the final timings.
        scene.validate(); return scene
    }
}
