/*
 * Holds a reference to XdWidget's key property, private to this file.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.jetpass.userManagement.persistence.dnq.XdWidget

private val widgetKeyProperty = XdWidget::key
