/*
 * Callbacks for a tapped item position and for deleting an item.
 */
package se.obnetor.iap.epaper.ui

interface IOnItemClickListener {
    fun onClick(position: Int)
    fun onDeleteItem()
}
