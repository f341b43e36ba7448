package allen.town.focus_common.activity

/**
 * A BaseActivity with a toolbar; subclasses show the language-switch loading state there.
 */
abstract class ToolbarBaseActivity : BaseActivity()
