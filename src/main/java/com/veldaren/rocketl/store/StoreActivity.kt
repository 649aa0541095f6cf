/*
 * Hosts the store screen as the view side of StoreFrontContract. It sets up the two lists, gets
 * its presenter from the Dagger store component, registers itself and asks for both the featured
 * and the catalogue items. The presenter answers through the four callbacks, each of which sets a
 * new adapter or shows a toast. onDestroy detaches the view and disposes the presenter when it is
 * an RxPresenter.
 */
package com.veldaren.rocketl.store

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.widget.Toast
import com.myhomescreen.theme.R
import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.base.RxPresenter
import com.veldaren.rocketl.store.di.DaggerStoreComponent
import com.veldaren.rocketl.store.ui.StoreFeatureAdapter
import com.veldaren.rocketl.store.ui.StoreFeatureItem
import com.veldaren.rocketl.store.ui.StoreFrontAdapter
import com.veldaren.rocketl.store.ui.StoreFrontItem

/**
 * The store front: a carousel of featured items over the catalogue grouped by category.
 */
class StoreActivity : AppCompatActivity(), StoreFrontContract.View {
    /**
     * Filled by inject in onCreate; reading it before that throws.
     */
    lateinit var presenter: StoreFrontContract.Presenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store)
        val toolbar = findViewById<Toolbar>(com.veldaren.rocketl.R.id.storeToolbar)
        toolbar.setTitle(R.string.store_title)
        toolbar.setNavigationOnClickListener { finish() }
        // Layout managers are set first so the lists can show the adapters the callbacks assign
        // later; the featured list scrolls sideways.
        findViewById<RecyclerView>(com.veldaren.rocketl.R.id.storeFeatureRecyclerView).layoutManager =
                LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(com.veldaren.rocketl.R.id.storeFrontRecyclerView).layoutManager = LinearLayoutManager(this)

        // Injection has to come before any use of presenter below.
        DaggerStoreComponent.builder().appComponent((application as LauncherApp).appComponent).build().inject(this)
        // The view is attached before the fetches so that their results have somewhere to go.
        presenter.view = this
        presenter.fetchFeatureItems()
        presenter.fetchStoreItems()
    }

    override fun onDestroy() {
        // The view is detached before disposing, and disposal runs only for presenters that are an
        // RxPresenter.
        presenter.view = null
        (presenter as? RxPresenter)?.dispose()
        super.onDestroy()
    }

    override fun onFeaturedItemsFetched(items: List<StoreFeatureItem>) {
        findViewById<RecyclerView>(com.veldaren.rocketl.R.id.storeFeatureRecyclerView).adapter = StoreFeatureAdapter(this, items)
    }

    override fun onFeaturedItemsError(e: Throwable) {
        // Both error callbacks show the same short toast and ignore the throwable.
        Toast.makeText(this, R.string.store_generic_error, Toast.LENGTH_SHORT).show()
    }

    override fun onStoreItemsFetched(items: List<StoreFrontItem>) {
        findViewById<RecyclerView>(com.veldaren.rocketl.R.id.storeFrontRecyclerView).adapter = StoreFrontAdapter(this, items)
    }

    override fun onStoreItemsError(e: Throwable) {
        Toast.makeText(this, R.string.store_generic_error, Toast.LENGTH_SHORT).show()
    }
}
