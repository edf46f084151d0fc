package com.miberix.miberix

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.delay

internal val LocalSeriesDetailUiScale: ProvidableCompositionLocal<Float> = staticCompositionLocalOf { 1f }

@Composable
private fun SeriesDistributionSection(cast:List<CastMember>,goldAccentColor:Color,focusGreenColor:Color,isLoading:Boolean=false,firstActorFocusRequester: FocusRequester? = null,watchFocusRequester:FocusRequester?=null,backFocusRequester:FocusRequester?=null,actorFocusRestoreName:String="",actorFocusRestoreRequest:Int=0,isActorFocusRestorePending:Boolean=false,isWatchFocusRestorePending:Boolean=false,onActorFocusRestoreFinished:(Boolean)->Unit={},onActorClick:(CastMember)->Unit={},modifier: Modifier = Modifier) {
    val scale=LocalSeriesDetailUiScale.current
    val dp={value:Float->scaleDp(scale,value)}
    val sp={value:Float->scaleTextUnit(scale,value)}
    val actorRequester=firstActorFocusRequester ?: remember{FocusRequester()}
    val watchRequester=watchFocusRequester ?: remember{FocusRequester()}
    val backRequester=backFocusRequester ?: remember{FocusRequester()}
    val focusedActor=remember{mutableStateOf<CastMember?>(null)}
    val castListState=rememberLazyListState()
    val scope=rememberCoroutineScope()
    // The key is built from actor names, so requesters survive a new list with the same names.
    val castKey=remember(cast){cast.joinToString("|"){it.realName}}
    // Index 0 reuses the caller's requester so outside code can focus the first card. The list is
    // rebuilt when the names change, keeping one requester per card.
    val actorFocusRequesters=remember(castKey,actorRequester){List(cast.size){index->if(index==0) actorRequester else FocusRequester()}}
    val expectedActorFocusKey=remember(actorFocusRestoreName){normalizeSeriesActorFocusKey(actorFocusRestoreName)}
    // -1 means no restore target. Both sides are normalized before comparing.
    val targetActorIndex=remember(castKey,expectedActorFocusKey){if(expectedActorFocusKey.isBlank()) -1 else cast.indexOfFirst{normalizeSeriesActorFocusKey(it.realName)==expectedActorFocusKey}}
    // Brings focus back to the requested actor card, retrying a few times until it is the focused one.
    LaunchedEffect(actorFocusRestoreRequest,actorFocusRestoreName,castKey,isLoading,isActorFocusRestorePending,targetActorIndex){
        if(!isActorFocusRestorePending) return@LaunchedEffect
        // A restore needs a positive request counter and a non-blank name; otherwise it ends as
        // failed.
        if(actorFocusRestoreRequest<=0||actorFocusRestoreName.isBlank()){onActorFocusRestoreFinished(false);return@LaunchedEffect}
        // While loading, an empty cast or a missing match leaves the restore pending; isLoading is
        // an effect key, so the check reruns once loading ends.
        if(cast.isEmpty()){if(!isLoading) onActorFocusRestoreFinished(false);return@LaunchedEffect}
        if(targetActorIndex<0){if(!isLoading) onActorFocusRestoreFinished(false);return@LaunchedEffect}
        // Items outside the viewport have no attached requester, so the row scrolls to the target
        // first; runCatching absorbs a failed scroll or focus request.
        if(castListState.layoutInfo.visibleItemsInfo.none{it.index==targetActorIndex}){runCatching{castListState.scrollToItem(targetActorIndex)}}
        // Up to three tries, each waiting 16 ms (about one frame), so at most ~48 ms before
        // reporting failure. Success is judged by the focused actor's normalized name, and a match
        // returns without calling the finish callback.
        repeat(3){
            runCatching{actorFocusRequesters[targetActorIndex].requestFocus()}
            delay(16L)
            if((focusedActor.value?.realName?.let{normalizeSeriesActorFocusKey(it)} ?: "")==expectedActorFocusKey) return@LaunchedEffect
        }
        onActorFocusRestoreFinished(false)
    }
    Column(modifier=modifier,verticalArrangement=Arrangement.Top,horizontalAlignment=Alignment.Start){
    Row(modifier=Modifier.fillMaxWidth().height(dp(30f)),horizontalArrangement=Arrangement.Start,verticalAlignment=Alignment.CenterVertically){Box(modifier=Modifier.width(dp(5f)).height(dp(24f)).background(brush=Brush.verticalGradient(listOf(Color(0xFFFFD978),goldAccentColor)),shape=RoundedCornerShape(dp(50f))));Spacer(modifier=Modifier.width(dp(12f)));Text(text=domUiLabel(DomTextKey.CAST_LABEL,"CASTING"),color=Color.White,fontSize=sp(19f),fontWeight=FontWeight.Black,letterSpacing=sp(1.2f),maxLines=1)}
    Spacer(modifier=Modifier.height(dp(14f)))
    if(cast.isNotEmpty()){LazyRow(modifier=Modifier.fillMaxWidth().height(dp(145f)),state=castListState,horizontalArrangement=Arrangement.spacedBy(dp(24f))){lazyRowContent(cast,actorFocusRequesters,isWatchFocusRestorePending,isActorFocusRestorePending,targetActorIndex,watchRequester,backRequester,goldAccentColor,focusGreenColor,onActorClick,onActorFocusRestoreFinished,castListState,scope,focusedActor,this)}} else{Box(modifier=Modifier.fillMaxWidth().height(dp(120f)),contentAlignment=Alignment.CenterStart){Text(text= if(isLoading) domUiLabel(DomTextKey.LOADING_GENERIC,"Chargement…") else domCatalogueLabel(DomCatalogueTextKey.CAST_UNAVAILABLE,"Casting indisponible"),color=Color.White.copy(alpha=0.50f),fontSize=sp(16f),fontWeight=FontWeight.Medium)}}

    }
}
