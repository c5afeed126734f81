/*
 * Adds nothing of its own and inherits all page and webview creation.
 */
package weex;

public class QuickAppActivity1 extends BaseQuickAppActivity {
}
