/*
 * Builds a home-screen shortcut icon for a given activity and previews it as a masked bitmap. The
 * icon is either a solid-tinted background layer under a foreground logo, or an image the user
 * picks. onCreate seeds the red, green and blue values from the background color resource.
 * onCreateDialog inflates the views and calls setupViews, which wires the seek bars and clicks,
 * tints the background and applies the default square mask. Seek bar moves and picked images both
 * redraw through updateIconBitmap. The OK button runs createShortcut, which adds the shortcut only
 * when PayService reports a purchase, and then always dismisses.
 */
package allen.town.focus_common.theme

import allen.town.core.service.PayService
import allen.town.focus_common.R
import allen.town.focus_common.extensions.tintSeekBar
import allen.town.focus.reader.util.UiHelper
import allen.town.focus_common.util.IconUtils
import allen.town.focus_common.util.ImagePicker
import allen.town.focus_common.util.ShortcutUtils
import allen.town.focus_common.views.AccentMaterialDialog
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.ColorMatrixColorFilter
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.content.ContextCompat
import code.name.monkey.appthemehelper.util.resolveColor
import com.wyjson.router.GoRouter

/**
 * Acts as the single listener for all three color seek bars. The system re-creates it through the
 * no-arg constructor, so every setting is read back from the arguments Bundle.
 */
class CustomLauncherIconMakerDialog() : AppCompatDialogFragment(), SeekBar.OnSeekBarChangeListener {
    // These travel in the arguments, so the dialog that the system rebuilds has them too.
    @get:StringRes
    private val titleRes: Int get() = requireArguments().getInt("titleRes")
    /**
     * The !! throws if the fragment was built without the arguments the secondary constructor
     * stores.
     */
    private val targetPackage: String get() = requireArguments().getString("targetPackage")!!
    private val targetClass: String get() = requireArguments().getString("targetClass")!!
    @get:ColorRes
    private val backgroundColor: Int get() = requireArguments().getInt("backgroundColor")
    @get:DrawableRes
    private val foregroundLogoRes: Int get() = requireArguments().getInt("foregroundLogoRes")
    @get:DrawableRes
    private val backgroundLogoRes: Int get() = requireArguments().getInt("backgroundLogoRes")
    private val appName: String get() = requireArguments().getString("appName")!!
    /**
     * These view references stay null until onCreateDialog finds them, and later code dereferences
     * them with !!.
     */
    private var iconView: ImageView? = null
    private var roundMaskView: ImageView? = null
    private var roundedSquareMaskView: ImageView? = null
    private var squareMaskView: ImageView? = null
    /**
     * Both drawables are loaded in setupViews, and only the background one receives the color
     * filter.
     */
    private var backgroundDrawable: Drawable? = null
    private var foregroundDrawable: Drawable? = null
    /**
     * Only setCustomUri sets this, and nothing here clears it. It hides the color controls and
     * makes createShortcut use the preview drawable instead of building an adaptive icon.
     */
    private var usesCustomImage = false
    private var customIconUri: Uri? = null
    private var imagePicker: ImagePicker? = null

    /**
     * The Bundle keys written here must match the ones the property getters above read.
     */
    constructor(custom_launcher_title: Int,
                packageName: String,
                className: String,
                @ColorRes backgroundColor: Int,
                @DrawableRes foregroundLogo: Int,
                @DrawableRes backgroundLogo: Int,
                appName: String) : this() {
        arguments = Bundle().apply {
            putInt("titleRes", custom_launcher_title)
            putString("targetPackage", packageName)
            putString("targetClass", className)
            putInt("backgroundColor", backgroundColor)
            putInt("foregroundLogoRes", foregroundLogo)
            putInt("backgroundLogoRes", backgroundLogo)
            putString("appName", appName)
        }
    }

    /**
     * These hold the channel values used as color-matrix offsets. Example: a background color of
     * 0xFF3366CC seeds red 51, green 102 and blue 204.
     */
    private var red = 0
    private var green = 0
    private var blue = 0
    private var redSeek: AppCompatSeekBar? = null
    private var greenSeek: AppCompatSeekBar? = null
    private var blueSeek: AppCompatSeekBar? = null
    /**
     * iconPreview and the three option fields point at the same views as iconView and the three
     * mask views.
     */
    private var iconPreview: ImageView? = null
    private var roundOption: ImageView? = null
    private var roundedSquareOption: ImageView? = null
    private var squareOption: ImageView? = null

    // 1 = round, 2 = rounded square, 3 = square
    private var shapeMode = 3
    /**
     * This stays 0 until updateShapeSelection assigns a mask, which setupViews triggers for the
     * default shape 3.
     */
    @DrawableRes
    private var maskDrawableId = 0
    private var shapeLayout: View? = null
    private var colorLayout: View? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        red = Color.red(ContextCompat.getColor(requireContext(), backgroundColor))
        green = Color.green(ContextCompat.getColor(requireContext(), backgroundColor))
        blue = Color.blue(ContextCompat.getColor(requireContext(), backgroundColor))
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The view is inflated with no parent because the AlertDialog hosts it through setView.
        @SuppressLint("InflateParams") val dialogContentView = LayoutInflater.from(activity).inflate(R.layout.dialog_custom_launcher_icon_maker, null)
        val materialDialog = AccentMaterialDialog(requireActivity(), R.style.MaterialAlertDialogTheme)
                .setTitle(titleRes)
                .setPositiveButton(android.R.string.ok) { dialog: DialogInterface, which: Int -> onPositiveButtonClick(dialog, which) }
                .setView(dialogContentView)
                .create()
        // These lookups must run before setupViews, which dereferences every one of them.
        iconView = dialogContentView.findViewById(R.id.iconView)
        roundMaskView = dialogContentView.findViewById(R.id.roundMaskView)
        roundedSquareMaskView = dialogContentView.findViewById(R.id.roundedSquareMaskView)
        squareMaskView = dialogContentView.findViewById(R.id.SquareMaskView)
        redSeek = dialogContentView.findViewById(R.id.rSeekView)
        redSeek!!.tintSeekBar()
        greenSeek = dialogContentView.findViewById(R.id.gSeekView)
        greenSeek!!.tintSeekBar()
        blueSeek = dialogContentView.findViewById(R.id.bSeekView)
        blueSeek!!.tintSeekBar()
        shapeLayout = dialogContentView.findViewById(R.id.shapeLayout)
        colorLayout = dialogContentView.findViewById(R.id.colorLayout)
        val nameView = dialogContentView.findViewById<TextView>(R.id.nameView)
        nameView.text = appName
        setupViews()
        return materialDialog
    }

    /**
     * The drawables must be loaded before applyColorMatrix uses them. Progress is set before the
     * listeners are attached, so seeding the bars does not trigger refreshIcon.
     */
    fun setupViews() {
        backgroundDrawable = ContextCompat.getDrawable(requireContext(), backgroundLogoRes)
        foregroundDrawable = ContextCompat.getDrawable(requireContext(), foregroundLogoRes)
        iconPreview = iconView
        iconView!!.setOnClickListener { onIconViewClick(it) }
        hideShapeLayout()
        updateColorLayoutVisibility()
        roundOption = roundMaskView
        roundMaskView!!.setOnClickListener { onRoundMaskClick(it) }
        roundedSquareOption = roundedSquareMaskView
        roundedSquareMaskView!!.setOnClickListener { onRoundedSquareClick(it) }
        squareOption = squareMaskView
        squareMaskView!!.setOnClickListener { onSquareClick(it) }
        redSeek!!.progress = red
        greenSeek!!.progress = green
        blueSeek!!.progress = blue
        redSeek!!.setOnSeekBarChangeListener(this)
        greenSeek!!.setOnSeekBarChangeListener(this)
        blueSeek!!.setOnSeekBarChangeListener(this)
        applyColorMatrix()
        updateShapeSelection()
    }


    /**
     * The picker is created once and reused, so handlePickerResult asks the same instance for the
     * result. Passing the fragment routes the result back to onActivityResult.
     */
    private fun onIconViewClick(view: View) {
        if (imagePicker == null) {
            imagePicker = ImagePicker(activity)
        }
        imagePicker!!.pickImage(this)
    }

    private fun onRoundMaskClick(view: View) {
        shapeMode = 1
        updateShapeSelection()
    }

    private fun onRoundedSquareClick(view: View) {
        shapeMode = 2
        updateShapeSelection()
    }

    private fun onSquareClick(view: View) {
        shapeMode = 3
        updateShapeSelection()
    }

    private fun hideShapeLayout() {
        shapeLayout!!.visibility = View.GONE
    }

    private fun updateColorLayoutVisibility() {
        colorLayout!!.visibility = if (usesCustomImage) View.GONE else View.VISIBLE
    }

    /**
     * Switches to custom-image mode, hides the color controls and redraws the preview from the URI
     * using the current mask.
     */
    fun setCustomUri(uri: Uri?) {
        usesCustomImage = true
        hideShapeLayout()
        updateColorLayoutVisibility()
        customIconUri = uri
        updateIconBitmap()
    }

    /**
     * Hands the raw activity result to the picker, which turns it into the URI used for the
     * preview.
     */
    fun handlePickerResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        setCustomUri(imagePicker!!.getResultUri(requestCode, resultCode, intent))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        handlePickerResult(requestCode, resultCode, intent)
    }

    /**
     * The shortcut is created only when the user has purchased, the name is non-empty and the
     * preview has a drawable. In every case the dialog is dismissed at the end.
     */
    fun createShortcut(dialogInterface: DialogInterface, which: Int) {
        val payService = GoRouter.getInstance().getService(PayService::class.java)!!
        if (payService.isPurchase(requireContext())) {
            val dialog1 = dialog!!
            val nameView = dialog1.findViewById<TextView>(R.id.nameView)
            val name = nameView.text.toString()
            if (!TextUtils.isEmpty(name)) {
                val drawable = iconPreview!!.drawable
                if (drawable != null) {
                    val intent = Intent()
                    intent.setClassName(targetPackage, targetClass)
                    val iconDrawable: Drawable?
                    iconDrawable = if (!usesCustomImage) {
                        AdaptiveIconDrawable(backgroundDrawable, foregroundDrawable)
                    } else {
                        drawable
                    }
                    ShortcutUtils.addShortcut(requireContext(), name, iconDrawable, intent, false)
                }
            }
        }
        dialogInterface.dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The Dialog already exists here, because onCreateDialog runs before onCreateView.
        dialog!!.setCanceledOnTouchOutside(true)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    private fun onPositiveButtonClick(dialog: DialogInterface, which: Int) {
        createShortcut(dialog, which)
    }

    /**
     * The seek bar's id picks the channel. Its progress becomes the channel value as-is, and the
     * icon is then recolored and redrawn.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        when (seekBar.id) {
            R.id.bSeekView -> {
                blue = progress
                refreshIcon()
            }
            R.id.gSeekView -> {
                green = progress
                refreshIcon()
            }
            R.id.rSeekView -> {
                red = progress
                refreshIcon()
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}

    private fun refreshIcon() {
        applyColorMatrix()
        updateIconBitmap()
    }

    private fun applyColorMatrix() {
        // The first four columns are zero, so the source color is ignored and only the
        // fifth-column offsets remain. With red 51, green 102 and blue 204, every pixel becomes
        // (51, 102, 204) with alpha 255, including pixels that were transparent.
        val colorTransform = floatArrayOf(
                0f, 0f, 0f, 0f, red.toFloat(),
                0f, 0f, 0f, 0f, green.toFloat(),
                0f, 0f, 0f, 0f, blue.toFloat(),
                0f, 0f, 0f, 0f, 255f)
        backgroundDrawable!!.colorFilter = ColorMatrixColorFilter(colorTransform)
    }

    private fun updateIconBitmap() {
        val context: Context = requireContext()
        // The preview is a 56dp square converted to pixels for this context.
        val ICON_SIZE = UiHelper.dpToPx(context, 56f)
        // A picked URI takes precedence over the drawables. Otherwise the tinted background is
        // stacked under the foreground, and the result is masked with maskDrawableId.
        if (customIconUri != null) {
            iconPreview!!.setImageBitmap(IconUtils.getMaskedBitmapFromUri(context, customIconUri!!, maskDrawableId, ICON_SIZE))
        } else {
            val adaptiveIconDrawable = LayerDrawable(arrayOf(backgroundDrawable, foregroundDrawable))
            iconPreview!!.setImageBitmap(IconUtils.getMaskedBitmapFromDrawable(context, adaptiveIconDrawable, maskDrawableId, ICON_SIZE))
        }
    }

    /**
     * All three options are first reset to the secondary text color, and then only the selected
     * one is tinted with the accent color. A shapeMode outside 1 to 3 leaves none highlighted and
     * keeps the previous mask.
     */
    fun updateShapeSelection() {
        val context: Context = requireContext()
        roundOption!!.setColorFilter(context.resolveColor(android.R.attr.textColorSecondary))
        roundedSquareOption!!.setColorFilter(context.resolveColor(android.R.attr.textColorSecondary))
        squareOption!!.setColorFilter(context.resolveColor(android.R.attr.textColorSecondary))
        when (shapeMode) {
            1 -> {
                roundOption!!.setColorFilter(context.resolveColor(androidx.appcompat.R.attr.colorAccent))
                maskDrawableId = R.drawable.mask_round
                updateIconBitmap()
            }
            2 -> {
                roundedSquareOption!!.setColorFilter(context.resolveColor(androidx.appcompat.R.attr.colorAccent))
                maskDrawableId = R.drawable.mask_rounded_square
                updateIconBitmap()
            }
            3 -> {
                squareOption!!.setColorFilter(context.resolveColor(androidx.appcompat.R.attr.colorAccent))
                maskDrawableId = R.drawable.mask_square
                updateIconBitmap()
            }
        }
    }

    companion object
}
