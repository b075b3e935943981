/*
 * Empty subclass; every behaviour comes from the androidx FileProvider.
 */
package lib;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
